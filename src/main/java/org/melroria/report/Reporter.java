/*
 * Command-line entry point that turns options into a project status report and delivers it. main
 * loads configuration and parses arguments, falling back to .xnatPass credentials. It hands the
 * Base64 user:password text to RestUtils, then builds the report and sends it to each requested
 * output. getOptions defines every option once, and the get* helpers read the parsed CommandLine
 * to supply the report criteria.
 */
package org.melroria.report;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.melroria.report.output.HtmlEmail;
import org.melroria.report.output.HtmlFile;
import org.melroria.report.query.ModifiedExperimentsQuery;
import org.melroria.report.query.ModifiedSubjectsQuery;
import org.melroria.report.query.NewExperimentsQuery;
import org.melroria.report.query.NewSubjectsQuery;
import org.melroria.report.utils.Configuration;
import org.melroria.report.utils.RestUtils;

public class Reporter {

	public static void main(String[] args) {
		
		// Runs before anything reads Configuration properties, such as SITE_URL just below.
		Configuration.initialize();

		System.out.println("user-report : " + Configuration.getProperty("SITE_URL"));

		CommandLine c = parse(args);
		
		// Joins username and password with a colon and Base64-encodes the bytes. RestUtils
		// receives this text before the report is built or output.
		String credentials = new Base64().encodeToString((c.getOptionValue("username") + ":" + c.getOptionValue("password")).getBytes()).trim();
		
		RestUtils.initialize(credentials);

		Report r = buildReport(c);
		
		outputReport(c, r);
		
		System.out.print("Report completed.");
	}
	
	/**
	 * Returns the parsed options or exits with status 1. It never returns null, because every path
	 * that leaves c unset calls System.exit.
	 */
	private static CommandLine parse(String[] args) {
		CommandLine c = null;
		
		GnuParser parser = new GnuParser();
		Options o = getOptions();
		
		try {
			//check for username/password.
			ArrayList<String> allmyargs = new ArrayList<String>(Arrays.asList(args));
			
			// Only whole tokens count, so a form like --username=bob is not seen here. The
			// fallback runs only when none of the four flags appears.
			if (!(allmyargs.contains("-u") || allmyargs.contains("--username") || allmyargs.contains("-p") || allmyargs.contains("--password"))) {
				System.out.println("Username and password parameters not specified. Checking for .xnatPass...");
				
				// On success the stored credentials are appended as -u and -p pairs and args is
				// replaced, so the parser sees them like typed options.
				if (Configuration.loadXnatPass()) {
					allmyargs.add("-u");
					allmyargs.add(Configuration.getProperty("XNAT_PASS_USERNAME"));
					allmyargs.add("-p");
					allmyargs.add(Configuration.getProperty("XNAT_PASS_PASSWORD"));
					
					args = allmyargs.toArray(new String[0]);
				} else {
					System.out.println();
					System.out.println("Username and password not specified. Please specify using parameters or .xnatPass.");
					System.out.println();
					HelpFormatter hf = new HelpFormatter();
					hf.printHelp("user-report", o);
					System.exit(1);
				}
			}
			
			// A missing required -j, an unknown option, or two options from one group each raise a
			// ParseException, which the catch below handles.
			c = parser.parse(getOptions(), args);
		} catch (ParseException pe) {
			System.out.println();
			System.out.println(pe.getMessage());
			System.out.println();
			HelpFormatter hf = new HelpFormatter();

			hf.printHelp("user-report", o);
			
			System.exit(1);
		}
		
		return c;
	}
	
	/**
	 * OptionBuilder keeps its settings in static state until create() consumes and resets them, so
	 * each block of calls must end in create before the next option starts.
	 */
	private static Options getOptions() {
		Options options = new Options();
		
		/** 
		 * Authentication info 
		 */
		OptionBuilder.withArgName("username");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("XNAT Username");
		OptionBuilder.withLongOpt("username");
		Option username = OptionBuilder.create('u');
		
		OptionBuilder.withArgName("password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("XNAT Password");
		OptionBuilder.withLongOpt("password");
		Option password = OptionBuilder.create('p');

		/**
		 * Project(s) to include -- required.
		 */
		OptionBuilder.withArgName("project(s)");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Project (single project name or comma-delimited list) [REQUIRED]");
		OptionBuilder.withLongOpt("project");
		OptionBuilder.isRequired(true);
		Option project = OptionBuilder.create('j');
		
		options.addOption(username);
		options.addOption(password);
		options.addOption(project);
		
		/**
		 * Optional header. Will default to "<project> Status Report"
		 */
		OptionBuilder.withArgName("report header");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Report header");
		OptionBuilder.withLongOpt("header");
		// Here -h sets the header; it is not a help flag.
		Option header = OptionBuilder.create('h');
		
		options.addOption(header);

		/**
		 * Optional flags for only including subject or experiment data.
		 */
		OptionGroup reportSectionFilter = new OptionGroup();
		
		OptionBuilder.withDescription("Show only subjects in report");
		OptionBuilder.withLongOpt("subjectsOnly");
		Option subjectsOnly = OptionBuilder.create('s');
		
		
		OptionBuilder.withDescription("Show only experiments in report");
		OptionBuilder.withLongOpt("experimentsOnly");
		Option experimentsOnly = OptionBuilder.create('x');
		
		// In this group -s and -x exclude each other, so at most one section is dropped and the
		// report always keeps at least one.
		reportSectionFilter.addOption(subjectsOnly);
		reportSectionFilter.addOption(experimentsOnly);
		
		options.addOptionGroup(reportSectionFilter);
		
		/**
		 * Optional filter for experiment types to include in report.
		 */
		OptionBuilder.withArgName("types");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Show only these experiment types (single or comma-delimited list of xsi types)");
		OptionBuilder.withLongOpt("types");
		Option experimentTypes = OptionBuilder.create('t');

		options.addOption(experimentTypes);
		
		/**
		 * Time Period of the report. Can be one of:
		 * 	- default (current day)
		 *  - number of days
		 *  - specified date range
		 */
		OptionGroup timePeriod = new OptionGroup();
		
		// number of days
		OptionBuilder.withArgName("days");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Report length (number of days). Default is a report for the current day.");
		OptionBuilder.withLongOpt("days");
		Option days = OptionBuilder.create('d');
		
		// specified date range
		OptionBuilder.withArgName("MM/DD/YYYY-MM/DD/YYYY");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Date range to cover in report.");
		OptionBuilder.withLongOpt("interval");
		Option interval = OptionBuilder.create('i');

		// -d and -i exclude each other; with neither, getInterval uses zero days.
		timePeriod.addOption(days);
		timePeriod.addOption(interval);
		
		options.addOptionGroup(timePeriod);
		
		/**
		 * Output method.
		 */
		//e-mail
		OptionBuilder.withArgName("recipient(s)");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Output as e-mail (single recipient e-mail or comma-delimited list).");
		OptionBuilder.withLongOpt("email");
		Option email = OptionBuilder.create('e');
		
		//file
		OptionBuilder.withArgName("filename");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Output as file (filename).");
		OptionBuilder.withLongOpt("file");
		Option file = OptionBuilder.create('f');
		
		// Email and file are independent options, so one run can produce both outputs.
		options.addOption(email);
		options.addOption(file);

		return options;
	}
	
	/**
	 * Each section holds a "new" query followed by a "modified" query over the same projects and
	 * interval. Only the experiment queries take the type filter.
	 */
	private static Report buildReport(CommandLine c) {
		//gather criteria for report.
		String projects = getProjects(c);
		String header = getHeader(c);
		String interval = getInterval(c);
		String xsiTypes = getTypes(c);
		
		//generate report.
		Report projectStatus = new Report(header);
		
		if (!c.hasOption("experimentsOnly")) {
			projectStatus.section(new ReportSection("Subjects")
			.content(new NewSubjectsQuery(projects, interval))
			.content(new ModifiedSubjectsQuery(projects, interval)));
		}
				
		if (!c.hasOption("subjectsOnly")) {
			projectStatus.section(new ReportSection("Experiments")
			.content(new NewExperimentsQuery(projects, interval, xsiTypes))
			.content(new ModifiedExperimentsQuery(projects, interval, xsiTypes)));
		}

		return projectStatus;
	}
	
	/**
	 * The file is written before the email is sent. Each output catches its own IO or messaging
	 * errors, so a failed file write does not stop the email.
	 */
	private static void outputReport(CommandLine c, Report r) {
		if (c.hasOption("file")) {
			new HtmlFile(c.getOptionValue("file")).output(r);
		}
		
		if (c.hasOption("email")) {
			// The empty cc string yields an empty CC list. The subject is SITE_ID + " Report: " +
			// header, so projects P1,P2 with no -h give "<SITE_ID> Report: P1,P2 Status Report".
			new HtmlEmail(c.getOptionValue("email"), "", Configuration.getProperty("SITE_ID") + " Report: " + r.getHeader()).output(r);
		}
		
		if (!(c.hasOption("email") || c.hasOption("file"))) { //default output is to file report.html
			System.out.println("No output format specified. Defaulting output to file report.html.");
			new HtmlFile("report.html").output(r);
		}
	}
	
	/**
	 * Returns the raw -j value, so a list like P1,P2 stays one string for the queries and the
	 * default header.
	 */
	private static String getProjects(CommandLine c) {
		return c.getOptionValue("project");
	}
	
	private static String getHeader(CommandLine c) {
		String header;
		
		if (c.hasOption("header")) 
			header = c.getOptionValue("header");
		else
			header = getProjects(c) + " Status Report";
		
		return header;
	}
	
	/**
	 * An explicit -i range is passed on unchecked. -d goes through Integer.parseInt, so a
	 * non-numeric value throws NumberFormatException out of main.
	 */
	private static String getInterval(CommandLine c) {
		String interval;
		
		if (c.hasOption("interval")) {
			interval = c.getOptionValue("interval");
		} else if (c.hasOption("days")) {
			interval = RestUtils.getIntervalString(Integer.parseInt(c.getOptionValue("days")));
		} else { //default interval is the current day.
			interval = RestUtils.getIntervalString(0);
		}
		
		return interval;
	}
	
	/**
	 * A comma-delimited -t list is passed unchanged to both experiment queries.
	 */
	private static String getTypes(CommandLine c) {
		String xsiTypes = "xnat:experimentData"; //default -- match all experiment types.

		if (c.hasOption("types")) {
			xsiTypes = c.getOptionValue("types");
		}
		
		return xsiTypes;
	}
}
