package de.lanritro.integration.adapter.imap.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Some helper routines to split and cleanup email information.
 */
public class MailboxListHelper {

	/**
	 * Split a list of mailboxes 
	 * @param mailboxlist all mailboxes in one string
	 * @return On mailbox per entry
	 */
	public static List<String> splitMailboxList(String mailboxlist) {
		List<String> ret = new ArrayList<String>();
		int start = 0;
		// split on comma
		for (int i = 0; i < mailboxlist.length(); i++) {
			char c = mailboxlist.charAt(i);
			if (c == ',') {
				ret.add(mailboxlist.substring(start, i));
				start = i + 1;
			}
			// skip quoted strings
			if (c == '"') {
				// Returns the index of the closing quote; the loop's i++ then moves past it.
				i = endOfQuotedString(mailboxlist, i);
			}
			// skip comments
			if (c == '(') {
				i = endOfComment(mailboxlist, i);
			}
		}
		// The last segment is always added, so input without commas gives one entry and an empty
		// string gives one empty entry.
		ret.add(mailboxlist.substring(start));
		return ret;
	}

	/**
	 * Handle nested comments. The position of i is the start of the comment.
	 * 
	 * @param mailboxlist
	 * @param i
	 * @return position of the comment end.
	 */
	private static int endOfComment(String mailboxlist, int i) {
		// Depth counts open parentheses and the method returns the index of the matching ')'. For
		// "((,),)" starting at 0 it returns 5.
		int depth = 1;
		char c;
		while (depth > 0) {
			// Pre-increment starts at the character after '('. A comment without a closing ')'
			// runs past the end and throws StringIndexOutOfBoundsException.
			c = mailboxlist.charAt(++i);
			// The escaped character is skipped, so \) does not end the comment.
			if (c == '\\') {
				i++;
				continue;
			}
			if (c == '(') {
				depth++;
				continue;
			}
			if (c == ')') {
				depth--;
			}
			
		}
		return i;
	}

	/**
	 * Quoted strings cannot be nested. Position of i is start of quoted string!
	 * @param mailboxlist
	 * @return position if string end.
	 */
	private static int endOfQuotedString(String mailboxlist, int i) {
		boolean cont = true;
		while (cont) {
			char c = mailboxlist.charAt(++i);
			// The escaped character is skipped, so \" does not end the string.
			if (c == '\\') {
				// skip next char
				i++;
				continue;
			}
			cont = c != '"';
		}
		return i;
	}

	/**
	 * Extract the email from an mailbox sting.
	 * John Doe <jdoe@machine(comment).  example> -> jdoe@machine(comment).  example
	 */
	public static String extractEmail(String mailbox) {
		int start = -1;
		for (int i = 0; i < mailbox.length(); i++) {
			char c = mailbox.charAt(i);
			if (c == '"') {
				i = endOfQuotedString(mailbox, i);
			}
			// skip comments
			if (c == '(') {
				i = endOfComment(mailbox, i);
			}
			// A '<' inside quotes or comments is skipped, and a later '<' replaces an earlier one.
			// Without a bracketed address the whole input is returned unchanged.
			if (c == '<') {
				start = i + 1;
			}
			if (c == '>') {
				if (start != -1) {
					return mailbox.substring(start, i);
				}
			}
		}
		return mailbox;

	}

	/**
	 * Split the mailbox string into an displaytext and a email address.
	 * Skip comments.
	 * John Doe <jdoe@machine(comment).  example> -> John Doe
	 * Pete(A nice \) chap) <pete(his account)@silly.test(his host)> -> Pete
	 * 
	 * @param mailbox
	 * @return
	 */
	public static String getDisplaytext(String mailbox) {
		String mail = extractEmail(mailbox);
		// Removing the bracketed address leaves only the text around it.
		String ret = mailbox.replace("<" + mail + ">", "").trim();
		if (ret.length() == 0) {
			return ret;
		}
		// remove quotes
		if ((ret.charAt(0) == '"') && (ret.charAt(ret.length()-1) == '"')) {
			ret = ret.substring(1, ret.length()-1);
			// This runs only when both ends are quotes. All backslashes are dropped, so "Giant;
			// \"Big\" Box" becomes Giant; "Big" Box.
			ret = ret.replace("\\", "");
		}
		return ret;
	}
	
	/**
	 * Prints each sample, each mailbox split from it, its address after "## " and its display text
	 * after "** ".
	 */
	public static void main(String[] args) {
		String[] test = {
		"John Doe <jdoe@machine(comment).  example>",
		"John Doe <jdoe@machine.example>",
		"Mary Smith <@node.test:mary@example.net>, , jdoe@test  . example",
	    "Pete(A nice \\) chap) <pete(his account)@silly.test(his host)>",
	    "A Group(Some people) :Chris Jones <c@(Chris's host.)public.example>, joe@example.org, " + "John <jdoe@one.test> (my dear friend); (the end of the group)",
	    "(Empty list)(start)Hidden recipients  :(nobody(that I know))  ;",
	    "\"Mary Smith: Personal Account\" <smith@home.example>",
	    "A Group:Ed Jones <c@a.test>,joe@where.test,John <jdoe@one.test>;",
	    "\"Joe Q. Public\" <john.q.public@example.com>",
	    "Mary Smith <mary@x.test>, jdoe@example.org, Who? <one@y.test>",
	    "<boss@nil.test>, \"Giant; \\\"Big\\\" Box\" <sysservices@example.net>", 
	    "\"Hallo, Welt!\" <test@welt.example>",
	    "claims@insurer.example, \"mich@mail.example >> Bernd ich\" <mich@mail.example> ",
	    "Kommentar test (Hallo, Welt!) <test@welt.example>",
	    "Kommentar test (,(,),) <test@welt.example>",
	    "Kommentar test (,(,)) <test@welt.example>",
	    "Kommentar test ((,),) <test@welt.example>",
	    "Kommentar test ((,),) <test@welt.example> (,),zwei@test.example",
	    "J\u00fcrgen Beispiel <juergen.beispiel@company.example>",
	    "'J\u00fcrgen Beispiel' <juergen.beispiel@company.example>"
			};
		for (String t : test) {
			System.out.println(t);
			System.out.println("---");
			for (String m : splitMailboxList(t)) {
				System.out.println(m);
				System.out.println("## " + extractEmail(m));
				System.out.println("** " + getDisplaytext(m));
			}
			System.out.println("===================================");
		}
	}
}
