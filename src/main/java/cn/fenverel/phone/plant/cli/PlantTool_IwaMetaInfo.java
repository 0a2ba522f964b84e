/*
 * This is a command-line entry point that parses long options with a POSIX parser and takes an
 * input archive and an output folder. It checks the archive's extension and hands both to
 * ProjectArchiver.importApiMetaInfo. Every option name, message and file name is read by index
 * from a string table that a static initializer fills once. Usage errors print help and return.
 * Import failures print a stack trace and a message to stderr, and main then returns normally.
 */
package cn.fenverel.phone.plant.cli;

import cn.fenverel.phone.project.impl.ProjectArchiver;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlantTool_IwaMetaInfo {
	
	private static final Logger log;
	static {
		log = LoggerFactory.getLogger(PlantTool_IwaMetaInfo.class);
	}
	
	/**
	 * Each of the 22 slots is filled once, in index order, by the loop below.
	 */
	private static final String[] strings = new String[22];
	// Decodes the obfuscated string table.
	static  {
		int i=-1;
		String str = "";
		char ch;
		// i starts at -1, so the first pass stores into slot 0 through the default branch. Each
		// later case stores the next slot and advances i, and case 20 stores slot 21 and leaves
		// the labelled loop.
		decode: while (true) {
			char[] charArray = str.toCharArray();
			int j = -1;
			int length = charArray.length;
			while (true) {
				if (length <= ++j) {
					break;
				}
				ch = charArray[j];
				// The XOR key is picked by position modulo five, so the key pattern repeats every
				// five characters.
				switch (j % 5) {
				case 0:
					ch ^= 121;
					break;
				case 1:
					ch ^= 109;
					break;
				case 2:
					ch ^= 68;
					break;
				case 3:
					ch ^= 125;
					break;
				default:
					ch ^= 9;
					break;
				}
				charArray[j] = ch;
			}
			str = new String(charArray);
			switch (i) {
			case 0:
				strings[1] = str.intern();
				i = 1;
				str = "";
				break;
			case 1:
				strings[2] = str.intern();
				i = 2;
				str = "";
				break;
			case 2:
				strings[3] = str.intern();
				i = 3;
				str = "";
				break;
			case 3:
				strings[4] = str.intern();
				i = 4;
				str = "";
				break;
			case 4:
				strings[5] = str.intern();
				i = 5;
				str = "";
				break;
			case 5:
				strings[6] = str.intern();
				i = 6;
				str = "";
				break;
			case 6:
				strings[7] = str.intern();
				i = 7;
				str = "";
				break;
			case 7:
				strings[8] = str.intern();
				i = 8;
				str = "";
				break;
			case 8:
				strings[9] = str.intern();
				i = 9;
				str = "";
				break;
			case 9:
				strings[10] = str.intern();
				i = 10;
				str = "";
				break;
			case 10:
				strings[11] = str.intern();
				i = 11;
				str = "";
				break;
			case 11:
				strings[12] = str.intern();
				i = 12;
				str = "";
				break;
			case 12:
				strings[13] = str.intern();
				i = 13;
				str = "";
				break;
			case 13:
				strings[14] = str.intern();
				i = 14;
				str = "";
				break;
			case 14:
				strings[15] = str.intern();
				i = 15;
				str = "";
				break;
			case 15:
				strings[16] = str.intern();
				i = 16;
				str = "";
				break;
			case 16:
				strings[17] = str.intern();
				i = 17;
				str = "";
				break;
			case 17:
				strings[18] = str.intern();
				i = 18;
				str = "";
				break;
			case 18:
				strings[19] = str.intern();
				i = 19;
				str = "";
				break;
			case 19:
				strings[20] = str.intern();
				i = 20;
				str = "";
				break;
			case 20:
				strings[21] = str.intern();
				break decode;
			default:
				strings[0] = str.intern();
				i = 0;
				str = "";
				break;
			}
		}
	}

	// Imports API meta info from an archive given on the command line into an output folder.
    public static void main(String[] args) {
		configureLogging();
		
		// The raw arguments are logged before parsing, so they appear even when parsing fails.
		log.info(strings[7], Arrays.asList(args));
		
        Options  options = new Options();
        options.addOption("", strings[3], true,  strings[15]);
        options.addOption("", strings[8], true,  strings[6]);
        options.addOption("", strings[16], false,  strings[9]);

        CommandLineParser commandLineParser = new PosixParser();
        CommandLine commandLine;
        try {
            commandLine = commandLineParser.parse(options, args);
            // Leftover non-option arguments are raised as a ParseException subclass, so they take
            // the same usage path as a malformed option.
            if (commandLine.getArgs().length > 0) {
                throw new UnrecognizedOptionException(strings[10] + Arrays.asList(args));
            }
        } catch (ParseException e) {
            reportUsage(options, strings[17] + Arrays.asList(args));
            return;
        }
        // The help check comes before the required-option check, so a help request prints usage
        // with no error message.
        if (commandLine.hasOption(strings[11])) {
            reportUsage(options, null);
            return;
        }
        String inputLocation, outputLocation;
        // Both options must be present; otherwise usage is printed with a message and nothing is
        // imported.
        if (commandLine.hasOption(strings[4])
				&& commandLine.hasOption(strings[2])) {
        	inputLocation = commandLine.getOptionValue(strings[5]);
        	outputLocation = commandLine.getOptionValue(strings[18]);
		}else{
			reportUsage(options, strings[13]);
            return;
		}
        
        try {
        	importApiMetaInfo(inputLocation, outputLocation);
        	System.out.println(strings[12] + outputLocation + strings[14]);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(strings[1]);
			return ;
		}
    }
    
    /**
     * The extension is checked with FilenameUtils.isExtension, which compares the text after the
     * last dot. The output directory tree is created, and the call is then delegated. Any
     * throwable, checked or not, is rethrown unchanged through sneakyThrow, so callers see the
     * original exception type without a throws clause.
     */
    public static void importApiMetaInfo(String archive, String output){
    	try {
			if (FilenameUtils.isExtension(archive, strings[21])) {
				// The mkdirs result is ignored, so an output folder that already exists is not an
				// error.
				new File(output).mkdirs();
				ProjectArchiver.importApiMetaInfo(new File(output), new File(archive));
			}else{
				throw new Exception(strings[20]);
			}
		} catch (Throwable e) {
			throw PlantTool_IwaMetaInfo.<RuntimeException>sneakyThrow(e);
		}
    }
    
    private static void reportUsage(Options options, String extra) {
        // A null or blank extra skips the error log, as in the help request.
        if (!StringUtils.isBlank(extra)) {
            log.error(extra);
            System.err.println(extra);
        }
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(strings[0], options);
    }
    
	private static void configureLogging() {
        // A relative path resolves against the working directory, and a missing file leaves
        // log4j's existing setup untouched.
        File configFile = new File(strings[19]);
        if (!configFile.exists()) {
        	return;
        }
        // log4j rechecks the file on a watchdog thread with a delay of 15 milliseconds, so edits
        // to the file take effect while the tool runs.
        DOMConfigurator.configureAndWatch(configFile.getAbsolutePath(), 15L);
    }

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates. The declared
		// RuntimeException return lets callers write throw sneakyThrow(e) so that the compiler
		// treats the path as ending.
		throw (T) thrown;
	}
}
