/*
 * Runs CSRGenerator's command-line entry point end to end and checks the PEM files it leaves in a
 * temporary folder. The successful ppk and device runs call main in-process. Runs that are
 * expected to exit with a status start a separate JVM. The helpers parse each file, check request
 * signatures, decrypt keys, and read subject values and alternative names. assertKeyMatches links
 * every key file to its request by having the key sign data that the request's public key then
 * verifies.
 */
package devconsole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSRGeneratorTest {

    /**
     * JUnit gives each test its own fresh empty directory, and
     * badCountryExitsWith2AndWritesNothing depends on that when it lists the folder.
     */
    @TempDir
    Path out;

    @Test
    void ppkWritesAuthorAndDistributorPairsUnderThePassword() throws Exception {
        // A ppk run with -p should produce both an author pair and a distributor pair, each
        // encrypted under the given password.
        CSRGenerator.main(new String[] {"-t", "ppk", "-o", out.toString(), "-e", "a@example.com", "-m", "X1",
                "-n", "Alice", "-r", "partner", "-p", "secretpw"});

        JcaPKCS10CertificationRequest author = request("author.csr");
        assertEquals("Alice", rdn(author, BCStyle.CN));
        PKCS8EncryptedPrivateKeyInfo authorKey = (PKCS8EncryptedPrivateKeyInfo) read("author.pri");
        // Decrypting with any other password must throw PKCSException, which shows the key really
        // is encrypted with the supplied one.
        assertThrows(PKCSException.class, () -> decrypt(authorKey, "12345678"));
        assertKeyMatches(decrypt(authorKey, "secretpw"), author);

        JcaPKCS10CertificationRequest distributor = request("distributor.csr");
        assertEquals("Plugin Distributor Partner TEST Signer", rdn(distributor, BCStyle.CN));
        // GeneralName.toString prints "tag: value"; tag 1 is rfc822Name and tag 6 is
        // uniformResourceIdentifier. The distributor request therefore carries both the email and
        // the mnid URI.
        assertEquals(List.of("1: a@example.com", "6: URN:mnid:X1"), altNames(distributor));
        assertKeyMatches(decrypt((PKCS8EncryptedPrivateKeyInfo) read("distributor.pri"), "secretpw"), distributor);
    }

    @Test
    void deviceWritesAnUnencryptedEcKeyAndItsRequest() throws Exception {
        // The expected CN is the -n value followed by NETWORK(<-d value>), and the expected OU
        // wraps the -m value as OCF Dev Device(<mnid>).
        CSRGenerator.main(new String[] {"-t", "device", "-o", out.toString(), "-e", "dev@example.com", "-m", "X1",
                "-n", "abc", "-d", "42", "-u", "Ignored"});

        JcaPKCS10CertificationRequest device = request("device.csr");
        assertEquals("abcNETWORK(42)", rdn(device, BCStyle.CN));
        assertEquals("OCF Dev Device(X1)", rdn(device, BCStyle.OU));
        // Only the email appears, with no URN:mnid entry, because the device generator passes an
        // empty mnids array.
        assertEquals(List.of("1: dev@example.com"), altNames(device));
        // The cast works only because the device key is written as a plain PrivateKeyInfo; an
        // encrypted key would parse as a different type.
        PrivateKey key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) read("device.pri"));
        assertEquals("EC", key.getAlgorithm());
        assertKeyMatches(key, device);
    }

    @Test
    void badCountryExitsWith2AndWritesNothing() throws Exception {
        // A three-letter country value is expected to make the process exit with status 2.
        Process process = run("-t", "ppk", "-o", out.toString(), "-e", "a@example.com", "-m", "X1", "-c", "usa");
        assertEquals(2, process.waitFor());
        // An empty listing shows the country is rejected before any key or request file is
        // created.
        assertArrayEquals(new String[0], out.toFile().list());
    }

    @Test
    void missingOutputFolderExitsWith12() throws Exception {
        // The output folder is a subdirectory of the temp folder that was never created.
        Process process = run("-t", "device", "-o", out.resolve("missing").toString(), "-e", "a@example.com",
                "-m", "X1");
        assertEquals(12, process.waitFor());
        String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the message prefix is checked, so the rest of the error text can change without
        // breaking the test.
        assertTrue(stderr.startsWith("Cannot generate CSR. "), stderr);
    }

    // main calls System.exit on these paths, so they run in a child JVM on the test classpath.
    private static Process run(String... args) throws Exception {
        // The child uses the same Java binary and classpath as the test, so it loads the same
        // CSRGenerator and BouncyCastle classes.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CSRGenerator.class.getName()));
        command.addAll(List.of(args));
        // Standard output is discarded; standard error stays piped so the test can read it.
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private Object read(String name) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(new File(out.toFile(), name)))) {
            return parser.readObject();
        }
    }

    private JcaPKCS10CertificationRequest request(String name) throws Exception {
        // The cast throws ClassCastException if the file holds anything other than a certification
        // request.
        JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) read(name));
        // Every request that is read must carry a valid signature from its own public key.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey())));
        return request;
    }

    private static PrivateKey decrypt(PKCS8EncryptedPrivateKeyInfo info, String password) throws Exception {
        return new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password.toCharArray())));
    }

    private static String rdn(PKCS10CertificationRequest request, ASN1ObjectIdentifier type) {
        // Only the first RDN of the given type is returned; if the subject has none, the index
        // access throws.
        return IETFUtils.valueToString(request.getSubject().getRDNs(type)[0].getFirst().getValue());
    }

    private static List<String> altNames(PKCS10CertificationRequest request) {
        // Reads the first value of the first extensionRequest attribute; a request without that
        // attribute makes the index access throw.
        Extensions extensions = Extensions.getInstance(
                request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        List<String> names = new ArrayList<>();
        for (var name : GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName).getNames()) {
            names.add(name.toString());
        }
        return names;
    }

    // The private key signs and the request's public key verifies: the two belong to one pair.
    private static void assertKeyMatches(PrivateKey key, JcaPKCS10CertificationRequest request) throws Exception {
        // The signature algorithm follows the key type: an EC key uses SHA256withECDSA, and any
        // other key uses SHA256withRSA.
        String algorithm = key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        signer.update(new byte[] {1, 2, 3});
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(request.getPublicKey());
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signer.sign()));
    }
}
