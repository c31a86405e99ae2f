/*
 * Answers metadata requests over HTTP. A POST body of the form computerName;nameSpaceName is read
 * as text, split on semicolons, logged to standard output, and passed with both parts to
 * SendXMLFile. A GET calls SendXMLFile with two empty strings.
 */
package com.adventnet.sym.webclient.nonad;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetaDataServlet extends HttpServlet
{
	/**
	 * Only sets the response content length to 5000 and writes no body; the computer and namespace
	 * arguments are not read.
	 */
	public void SendXMLFile(HttpServletRequest servReq, HttpServletResponse servResp, String computerName, String nameSpaceName) throws ServletException, IOException
	{
		servResp.setContentLength(5000);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
	{
		byte data[] = null;
		int length = 1;
		Reader r = null;
		r = new SYMClientUtil().getProperEncodedReader(req, r);

		int read = 0;
		char[] chBuf = new char[500];
		StringBuilder strBuilder = new StringBuilder();
        // Reads the whole body in 500-character chunks until read returns -1; appending only the
        // read count keeps stale buffer characters out.
        while ((read = r.read(chBuf)) > -1) {
            strBuilder.append(chBuf, 0, read);
        }
		String s = strBuilder.toString();
		// The body is expected as "computerName;nameSpaceName". A body without both parts
		// is answered with a bad request status.
		String result[] = s.split(";");
		if (result.length < 2) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		System.out.println("Result 1 -> "+ result[0]);
		System.out.println("Result 2 -> "+ result[1]);

			System.out.println("DBG:: Data read from client -> " + strBuilder.toString());

 SendXMLFile(req, res, result[0], result[1]);
	}
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException 
	{
		SendXMLFile(req, res, "", "");
	}
}
