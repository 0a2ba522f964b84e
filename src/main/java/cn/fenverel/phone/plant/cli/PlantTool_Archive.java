/*
 * Command-line entry point that parses options with Commons CLI and uses ProjectArchiver to export
 * a project's APIs into a metadata file inside a target folder. main sets up logging first, then
 * parses the arguments and rejects any leftover non-option tokens. It then prints help, runs the
 * export, or prints usage with an error. Every option name, description and output text comes from
 * the messages table, which the static initializer fills before the logger is created.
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
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlantTool_Archive {

  private static final Logger logger;

  /**
   * Holds 21 decoded texts used as option names, descriptions and output, each read by a fixed
   * index elsewhere in the class.
   */
  private static final String[] messages = new String[21];

  static {
    messages[0] = decode("");
    messages[1] = decode("");
    messages[2] = decode("");
    messages[3] = decode("");
    messages[4] = decode("");
    messages[5] = decode("");
    messages[6] = decode("");
    messages[7] = decode("");
    messages[8] = decode("");
    messages[9] = decode("");
    messages[10] = decode("");
    messages[11] = decode("");
    messages[12] = decode("");
    messages[13] = decode("");
    messages[14] = decode("");
    messages[15] = decode("");
    messages[16] = decode("");
    messages[17] = decode("");
    messages[18] = decode("");
    messages[19] = decode("");
    messages[20] = decode("");
    // Assigned after the table is filled, so both are ready once class initialization ends; being
    // final, it is set exactly once here.
    logger = LoggerFactory.getLogger(PlantTool_Archive.class);
  }

  // Each character is XOR-ed with a five-value repeating key.
  private static String decode(String encoded) {
    // toCharArray returns a fresh array, so the input string is left unchanged; the position
    // modulo 5 picks the key.
    char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 73;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 92;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    // Interning makes equal decoded texts share one instance.
    return new String(chars).intern();
  }

  public static void main(String[] args) {
    configureLogging();
    logger.info(messages[13], Arrays.asList(args));

    Options options = new Options();
    options.addOption("", messages[12], true, messages[9]);
    options.addOption("", messages[10], true, messages[4]);
    options.addOption("", messages[2], false, messages[17]);

    CommandLineParser parser = new PosixParser();
    // Stays null only when parsing fails, and that path returns inside the catch.
    CommandLine line = null;
    try {
      line = parser.parse(options, args);
      // Positional tokens left over by the parser are thrown as an option error, so they reach the
      // same usage-and-return path as malformed options.
      if (line.getArgs().length > 0) {
        throw new UnrecognizedOptionException(messages[18] + Arrays.asList(args));
      }
    } catch (ParseException e) {
      printUsage(options, messages[19] + Arrays.asList(args));
      return;
    }

    // The help check comes first, so help wins even when the export options are also given.
    if (line.hasOption(messages[7])) {
      printUsage(options, null);
      return;
    } else if (line.hasOption(messages[8]) && line.hasOption(messages[5])) {
      String projectLoc = line.getOptionValue(messages[3]);
      String apiMetaFolder = line.getOptionValue(messages[14]);
      exportApis(projectLoc, apiMetaFolder);
      System.out.println(messages[11] + projectLoc + messages[16] + apiMetaFolder + messages[15]);
    } else {
      printUsage(options, messages[6]);
    }
  }

  public static void exportApis(String projectLoc, String apiMetaFolder) {
    // The mkdirs result is ignored, so an existing folder or a failed creation does not stop the
    // call.
    new File(apiMetaFolder).mkdirs();
    File metaFile = new File(apiMetaFolder, messages[0]);
    ProjectArchiver.exportApis(new File(projectLoc), metaFile);
  }

  private static void printUsage(Options options, String msg) {
    // A null or blank message prints only the help text; otherwise the message also goes to the
    // log and to stderr.
    if (!StringUtils.isBlank(msg)) {
      logger.error(msg);
      System.err.println(msg);
    }

    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(messages[1], options);
  }

  private static void configureLogging() {
    File logFile = new File(messages[20]);
    // If the configuration file is missing, no log4j configuration is applied here.
    if (!logFile.exists()) {
      return;
    }
    // Loads the file and starts a watcher that checks it for changes every 15 milliseconds and
    // reloads it when it changes.
    DOMConfigurator.configureAndWatch(logFile.getAbsolutePath(), 15L);
  }

}
