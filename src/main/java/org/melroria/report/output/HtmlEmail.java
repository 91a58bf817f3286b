/*
 * Sends a report as an HTML e-mail over SMTP. The constructor reads the SMTP host and sender from
 * Configuration and parses the To and Cc strings once into address lists. output then builds a
 * message from those lists and sends it. Unparseable addresses are printed and dropped rather than
 * thrown, and send failures are printed rather than propagated.
 */
package org.melroria.report.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.melroria.report.Report;
import org.melroria.report.utils.Configuration;

public class HtmlEmail implements OutputMethod{
	private String mailhost;
	private List<InternetAddress> toList;
	private List<InternetAddress> ccList;
	private InternetAddress from;
	private String subject;
	
	public HtmlEmail(String to, String cc, String subj) {
		mailhost = Configuration.getProperty("SMTP_HOST");
		// If SITE_ADMIN_EMAIL fails to parse, from stays null.
		from = getSingleAddress(Configuration.getProperty("SITE_ADMIN_EMAIL"));
		toList = parseAddresses(to);
		ccList = parseAddresses(cc);
		subject = subj;
	}

	private List<InternetAddress> parseAddresses(String addresses) {
		List<InternetAddress> addressList;
		if (addresses.contains(",")) { //comma-delimited list of recipients
			addressList = splitAddressList(addresses);
		} else { //just a single recipient
			addressList = new ArrayList<InternetAddress>();
			InternetAddress single = addresses.isEmpty() ? null : getSingleAddress(addresses); //catch empty to string
			if (single != null) //drop an address that failed to parse
				addressList.add(single);
		}
		
		return addressList;
	}
	
	private InternetAddress getSingleAddress(String address) {
		InternetAddress add = null;
		try {
			add = new InternetAddress(address);
		} catch (AddressException e) {
			System.out.println("E-mail exception: Invalid address: " + address);
			e.printStackTrace();
		}
		return add;
	}
	
	private List<InternetAddress> splitAddressList(String addressList) {
		String addresses[] = addressList.split(",");
		List<InternetAddress> list = new ArrayList<InternetAddress>();
		for (String s : addresses) {
			try {
				list.add(new InternetAddress(s));
			} catch (AddressException e) {
				System.out.println("E-mail exception: Invalid to address: " + s);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	@Override
	public void output(Report r) {
		//Prepare the mail session.
		Properties mailprops= new Properties();
		mailprops.setProperty("mail.transport.protocol","smtp");
		mailprops.setProperty("mail.host", mailhost);
        // getDefaultInstance shares one Session per JVM, so these properties take effect only when
        // that session is first created.
        Session mailSession = Session.getDefaultInstance(mailprops);
        
        //Set up the message
        MimeMessage msg = new MimeMessage(mailSession);
        
        try {
			msg.setSubject(subject);
			msg.setFrom(from);
			
			// The report goes out as a single HTML body, with no plain-text alternative.
			msg.setContent(r.getHTML(),"text/html");
			
			for (InternetAddress t : toList) {
				msg.addRecipient(Message.RecipientType.TO,t);
			}

			for (InternetAddress c : ccList) {
				msg.addRecipient(Message.RecipientType.CC, c);
			}
			
	        // Any MessagingException from setting headers, adding recipients or sending ends in
	        // the catch below and is only printed.
	        Transport.send(msg);
	        
		} catch (MessagingException me) {
			System.out.println("E-mail output error: " + me);
			me.printStackTrace();
		}
	}
}
