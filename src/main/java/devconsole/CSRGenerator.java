/*
 * Command-line tool that turns options into certificate-signing-request subject fields and writes
 * key/CSR files into an output directory. main builds the option set, parses the arguments, then
 * validates them, with each failure ending the JVM under its own exit code. So by the time it
 * reads values, the required options are present and type and distributor type hold allowed
 * values. It prints the collected fields, then hands a six-slot attribute array either to
 * CSRGeneratorForTizen for an author pair plus a distributor pair, or to CSRGeneratorForDevice for
 * one device pair.
 */
package devconsole;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CSRGenerator {

    /**
     * The order of calls matters: validateOptions assumes parseOptions returned a non-null
     * CommandLine, and the value reads below assume validation passed.
     */
    public static void main(String[] args) {
        Options options = generateOptions();
        CommandLine cmd = parseOptions(options, args);
        validateOptions(cmd, options);

        // The password is only passed on in the ppk branch, so it has no effect when type is
        // device.
        String keyPassword = cmd.hasOption("p") ? cmd.getOptionValue("p") : "12345678";

        String outDir = cmd.getOptionValue("o");
        // This default must match the one in validateOptions, which already rejected any value
        // other than public or partner.
        String distributorType = cmd.hasOption("r") ? cmd.getOptionValue("r") : "public";

        // Absent subject fields become empty strings, not null, so printing and the device
        // branch's string appending produce plain text.
        String commonName = cmd.hasOption("n") ? cmd.getOptionValue("n") : "";
        String organizationalUnit = cmd.hasOption("u")
                                  ? cmd.getOptionValue("u") : "";
        String organization = cmd.hasOption("g") ? cmd.getOptionValue("g") : "";
        String locality = cmd.hasOption("l") ? cmd.getOptionValue("l") : "";
        String state = cmd.hasOption("s") ? cmd.getOptionValue("s") : "";
        String country = cmd.hasOption("c") ? cmd.getOptionValue("c") : "";
        String mnid = cmd.hasOption("m") ? cmd.getOptionValue("m") : "";
        String email = cmd.hasOption("e") ? cmd.getOptionValue("e") : "";
        String deviceId = cmd.hasOption("d") ? cmd.getOptionValue("d") : "";

        // Slot order is fixed for both generators: 0 common name, 1 organizational unit, 2
        // organization, 3 locality, 4 state, 5 country. The ppk and device branches rewrite slots
        // 0 and 1 in place.
        String[] attributes = {
            commonName, organizationalUnit, organization,
            locality, state, country
        };

        System.out.println("Additional Information");
        System.out.println("commonName: " + commonName);
        System.out.println("organizationalUnit: " + organizationalUnit);
        System.out.println("organization: " + organization);
        System.out.println("locality: " + locality);
        System.out.println("state: " + state);
        System.out.println("country: " + country);
        System.out.println("mnid: " + mnid);
        System.out.println("email: " + email);
        System.out.println("deviceId: " + deviceId);
        System.out.println("distributorType: " + distributorType);

        try {
            System.out.println("Generating...");
            String fileName;
            String type = cmd.getOptionValue("t");
            // Validation allows only ppk or device, compared case-sensitively, so the else branch
            // is the device case.
            if (type.equals("ppk")) {
                System.out.println(outDir + File.separator + "author.pri");
                System.out.println(outDir + File.separator + "author.csr");
                fileName = "author";
                // The author request uses the subject exactly as given, so it has to run before
                // slot 0 is overwritten for the distributor.
                CSRGeneratorForTizen.generateCSR(attributes, fileName, keyPassword, outDir);
                System.out.println(outDir + File.separator + "distributor.pri");
                System.out.println(outDir + File.separator + "distributor.csr");
                fileName = "distributor";
                String[] mnids = {mnid};
                // The distributor request keeps slots 1 to 5 from the author subject and replaces
                // only the common name, picking the partner label when distributorType is partner.
                attributes[0] = distributorType.equals("public") ? "Plugin Distributor Public TEST Signer"
                                                                 : "Plugin Distributor Partner TEST Signer";
                CSRGeneratorForTizen.generateCSRDistribute(attributes, fileName, keyPassword, outDir, mnids, email);
            } else {
                fileName = "device";
                // With no -n, -m 42 and -d abc, slot 1 becomes OCF Dev Device(42) and slot 0
                // becomes NETWORK(abc). A given common name is prefixed without a separator, so X
                // becomes XNETWORK(abc).
                attributes[1] = "OCF Dev Device(" + mnid + ")";
                attributes[0] += "NETWORK(" + deviceId + ")";
                System.out.println(outDir + File.separator + "device.pri");
                System.out.println(outDir + File.separator + "device.csr");
                CSRGeneratorForDevice.generateCSR(attributes, fileName, outDir, email);
            }
        } catch (Exception e) {
            // A wrapped cause's message replaces the outer one, because it usually names the
            // underlying failure. If neither exists, the text null is printed.
            String message = e.getMessage();
            Throwable cause = e.getCause();
            if(cause != null) {
                message = cause.getMessage();
            }
            System.err.println("Cannot generate CSR. " + message);
            System.exit(12);
        }
        System.out.println("Done.");
    }

    /**
     * Parse failures print the usage text and exit with code 1, so callers never see a
     * ParseException.
     */
    private static CommandLine parseOptions(Options options, String[] args) {
        CommandLine cmd = null;
        try {
            CommandLineParser parser = new DefaultParser();
            cmd = parser.parse( options, args);
        }
        catch (ParseException pe) {
            System.err.println("Cannot parse the arguments: " + pe.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("java CSRGenerator.jar", options, true);
            System.exit(1);
        }
        // Reached only after a successful parse, since the failure path exits first. The null
        // initial value is therefore never returned.
        return cmd;
    }

    /**
     * Exit codes: 0 for help, 2 bad country, 3 no email, 4 no mnid, 5 no output directory, 7 no
     * type, 9 bad type, 10 bad distributor type.
     */
    private static void validateOptions(CommandLine cmd, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // Help is checked first, so -h alone exits 0 before any required-option check can fail.
        if(cmd.hasOption("help")) {
            formatter.printHelp("java CSRGenerator.jar", options, true);
            System.exit(0);
        }
        if(cmd.hasOption("c")) {
            String country = cmd.getOptionValue("c");
            // The value must be exactly two uppercase ASCII letters: KR passes, while kr or KOR
            // exit with code 2.
            if(!country.matches("[A-Z]{2}")) {
                System.err.println(country + " is invalid country. It must be two capital letters.");
                formatter.printHelp("java CSRGenerator.jar", options, true);
                System.exit(2);
            }
        }
        if(!cmd.hasOption("e")) {
            System.err.println("option 'e' or 'email' is required.");
            formatter.printHelp("java CSRGenerator.jar", options, true);
            System.exit(3);
        }
        if(!cmd.hasOption("m")) {
            System.err.println("option 'm' or 'mnid' is required.");
            formatter.printHelp("java CSRGenerator.jar", options, true);
            System.exit(4);
        }
        if(!cmd.hasOption("o")) {
            System.err.println("option 'o' or 'out' is required.");
            formatter.printHelp("java CSRGenerator.jar", options, true);
            System.exit(5);
        }
        if(!cmd.hasOption("t")) {
            System.err.println("option 't' or 'type' is required.");
            formatter.printHelp("java CSRGenerator.jar", options, true);
            System.exit(7);
        }
        String type = cmd.getOptionValue("t");
        // Unlike the missing-option checks, this and the distributor-type check exit without
        // printing the usage text.
        if(!(type.equals("ppk") || type.equals("device"))) {
            System.err.println("'type' must be 'device' or 'ppk'");
            System.exit(9);
        }
        String distributorType = cmd.hasOption("r")
                               ? cmd.getOptionValue("r")
                               : "public";
        if(!(distributorType.equals("public") || distributorType.equals("partner"))) {
            System.err.println("'distributor-type' must be 'public' or 'partner'");
            System.exit(10);
        }
    }

    /**
     * Each option takes one value except h. The long names must be typed exactly as registered
     * here, including the spellings of the organization options.
     */
    private static Options generateOptions() {
        Options options = new Options();
        options.addOption("t", "type", true, "The type of the CSR. It can be 'device' or 'ppk'");
        options.addOption("p", "password", true, "The password for the generated private key.");
        options.addOption("o", "out", true, "The path of the directory which generated files are located.");
        options.addOption("e", "email", true, "The email address of the distributor");
        options.addOption("m", "mnid", true, "The mnid of the distributor");
        options.addOption("d", "device-id", true, "The id of the device");
        options.addOption("r", "distributor-type", true,
                "The type of the distributor. This can be 'public' or 'partner'. Default value is 'public'.");
        options.addOption("n", "common-name", true, "The common name of the user.");
        options.addOption("u", "orgnizational-unit", true, "The organizational unit of the user.");
        options.addOption("g", "orgnization", true, "The orgnaization of the user.");
        options.addOption("l", "locality", true, "The locality of the user.");
        options.addOption("s", "state", true, "The state(or province name) of the user.");
        options.addOption("c", "country", true, "The country of the user. It must be two capital letters.");
        options.addOption("h", "help", false, "Print help.");

        // These marks show the options as required in the usage text. They are set after addOption, so
        // DefaultParser does not enforce them: validateOptions checks that each one is present.
        options.getOption("t").setRequired(true);
        options.getOption("o").setRequired(true);
        options.getOption("e").setRequired(true);
        options.getOption("m").setRequired(true);

        return options;
    }
}
