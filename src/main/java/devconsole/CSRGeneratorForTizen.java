/*
 * Creates RSA key pairs and PKCS#10 certificate signing requests and saves each pair as two PEM
 * files. Both public entry points make a 2048-bit RSA pair and a password-based AES-256-CBC PKCS#8
 * encryptor, then pass them to writeKeyAndCSR. The device generator also calls writeKeyAndCSR,
 * with an EC pair and no encryptor. writeKeyAndCSR builds the subject in SUBJECT_TYPES order, can
 * add a subjectAltName extension request, and writes the key file before the request file.
 */
package devconsole;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CSRGeneratorForTizen {

    // The subject's attribute types, in the order that CSRGenerator fills the attributes array.
    private static final ASN1ObjectIdentifier[] SUBJECT_TYPES = {
        BCStyle.CN, BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C
    };

    /**
     * Because email is null, writeKeyAndCSR never reads the empty mnids array.
     */
    public static void generateCSR(String[] attributes, String fileName, String password, String outDir)
            throws Exception {
        // No email means no extension request: the author CSR carries the subject alone.
        generateCSRDistribute(attributes, fileName, password, outDir, new String[0], null);
    }

    public static void generateCSRDistribute(String[] attributes, String fileName, String password, String outDir,
            String[] mnids, String email) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key size is fixed here and cannot be set by callers.
        generator.initialize(2048);
        // A null password throws NullPointerException on toCharArray before any file is written.
        // The encryptor gets its own provider instance, so BouncyCastle does not need to be
        // registered globally.
        OutputEncryptor encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
                .setProvider(new BouncyCastleProvider()).setPassword(password.toCharArray()).build();
        writeKeyAndCSR(generator.generateKeyPair(), "SHA256withRSA", attributes, mnids, email, encryptor,
                fileName, outDir);
    }

    // Writes outDir/<fileName>.pri, the PKCS#8 private key (encrypted when encryptor is not null), and
    // outDir/<fileName>.csr, the signed PKCS#10 request. Empty attributes are left out of the subject.
    // When email is not null, the request asks for a subjectAltName with the email and one
    // URN:mnid:<mnid> URI for each mnid.
    static void writeKeyAndCSR(KeyPair keyPair, String signatureAlgorithm, String[] attributes, String[] mnids,
            String email, OutputEncryptor encryptor, String fileName, String outDir) throws Exception {
        X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
        // attributes needs at least six entries, or an ArrayIndexOutOfBoundsException is thrown; a
        // null entry throws NullPointerException; entries past the sixth are ignored. For example,
        // {"Alice","","","","","KR"} gives a subject of CN=Alice, C=KR.
        for (int i = 0; i < SUBJECT_TYPES.length; i++) {
            if (!attributes[i].isEmpty()) {
                subject.addRDN(SUBJECT_TYPES[i], attributes[i]);
            }
        }
        PKCS10CertificationRequestBuilder request =
                new JcaPKCS10CertificationRequestBuilder(subject.build(), keyPair.getPublic());
        // mnids is read only inside this branch, so it may be null when email is null but not
        // otherwise.
        if (email != null) {
            List<GeneralName> names = new ArrayList<>();
            names.add(new GeneralName(GeneralName.rfc822Name, email));
            // The email always comes first, then one URI per mnid in array order; for mnids {"X1"}
            // the names are the email and URN:mnid:X1.
            for (String mnid : mnids) {
                names.add(new GeneralName(GeneralName.uniformResourceIdentifier, "URN:mnid:" + mnid));
            }
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            // The extension is marked non-critical.
            extensions.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(names.toArray(new GeneralName[0])));
            request.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        }
        // FileWriter replaces any existing file and throws if outDir does not exist. The key is
        // written first, so if signing the request fails, a .pri file is left without a matching
        // .csr.
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(new File(outDir, fileName + ".pri")))) {
            writer.writeObject(new JcaPKCS8Generator(keyPair.getPrivate(), encryptor));
        }
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(new File(outDir, fileName + ".csr")))) {
            // The request is signed with the pair's own private key, so a reader can check the
            // signature against the public key it contains.
            writer.writeObject(request.build(new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate())));
        }
    }
}
