package devconsole;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public class CSRGeneratorForDevice {

    /**
     * attributes needs six non-null entries, CN to C. With no mnids, a non-null email gives a
     * subjectAltName holding the email alone.
     */
    public static void generateCSR(String[] attributes, String fileName, String outDir, String email)
            throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        // The device key is written without a password: CSRGenerator passes none for this type.
        CSRGeneratorForTizen.writeKeyAndCSR(generator.generateKeyPair(), "SHA256withECDSA", attributes,
                new String[0], email, null, fileName, outDir);
    }
}
