package org.dorvitor.ext.system.accessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Accessor that provides paged log file viewer
 * <p>
 * Reads a page of lines from the end of the requested log file and returns
 * them wrapped in a log XML element.
 */
public class ViewLogAccessor extends StandardAccessorImpl {
    /**
     * Paging unit. offset and count are multiplied by this. offset 0, count 1 gives the last 10
     * lines. offset 2, count 1 gives lines 30 to 21 back from the end.
     */
    private static final int LINE_MOD = 10;

    /**
     * Returns a page of the log identified by the "log" argument, where
     * "offset" and "count" are measured in blocks of LINE_MOD lines back
     * from the end of the file.
     * 
     * @param aContext the request context.
     *
     * @throws Exception if the log cannot be found or read.
     */
    public void onSource(INKFRequestContext aContext) throws Exception {
        INKFRequestReadOnly thisReq = aContext.getThisRequest();
		String logId = thisReq.getArgumentValue("log");
        int offset = Integer.parseInt(thisReq.getArgumentValue("offset"));
        int count = Integer.parseInt(thisReq.getArgumentValue("count"));

        // The log must be listed under /logs/log with a matching id and must have a file entry.
        IHDSNode logs = aContext.source("dorvitor:/logLevels", IHDSNode.class);
        IHDSNode log = logs.getNodes("/logs/log").filter(HDSPredicateFactory.namedChildEquals("id", logId)).getFirstNode();
        if (log == null) {
            throw new NKFException("log not found");
        }
        Object file = log.getFirstValue("file");
        String filename = file == null ? null : file.toString();
        if (filename == null) {
        	throw new NKFException("log format not suitable for viewing");
        }
        File f = new File(filename);
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        OutputStreamWriter osw = new OutputStreamWriter(baos);
        osw.write("<log>");
        // The writer buffers, so it must be flushed for <log> to precede the raw bytes written
        // straight to baos. The same applies before </log>.
        osw.flush();
        boolean atStart;
        try {
            atStart = writeLastLines((count + offset) * LINE_MOD,
                                     count * LINE_MOD,
                                     baos, raf);
        } finally {
            raf.close();
        }
        if (atStart) {
        	osw.write("<atStart/>");
        }
        osw.write("</log>");
        osw.flush();
        INKFResponse resp = aContext.createResponseFrom(new ByteArrayRepresentation(baos));
        resp.setMimeType("text/xml");
        resp.setExpiry(0);
        
    }

    /**
     * Scans back aOffset lines, then writes aCount lines forward from there. Returns true when the
     * file start was reached first.
     */
    private boolean writeLastLines(int aOffset, 
                                int aCount,
                                OutputStream aStream, RandomAccessFile aFile) throws Exception {

        final int BUFSIZE = 1024;
        int lineCounter = 0;
        byte[] buffer = new byte[BUFSIZE];
        RandomAccessFile in = aFile;
        boolean atStart = false;
        
        long endPos = in.length();
        long lastPos = endPos;
        long pageStart = endPos;

        if (endPos > 0) {
            byte[] oneByte = new byte[1];
            in.seek(endPos - 1);
            in.read(oneByte);

            // An unterminated final line counts as a line.
            if ((char) oneByte[0] != '\n') {                
                lineCounter++;
            }
        }
        
        // scan backwards block by block until enough lines are found or the start is reached
        while (true) {                     
            // Reads backwards in 1024-byte blocks. The block at the file start may be shorter, and
            // the buffer is shrunk to fit. The forward pass below reuses that shrunken buffer.
            long pos = (lastPos - BUFSIZE > 0) ? lastPos - BUFSIZE : 0;
            in.seek(pos); 
            if (lastPos - pos < BUFSIZE) {
                buffer = new byte[(int) (lastPos - pos)];
            } 
            in.readFully(buffer);
            for (int j = buffer.length - 1; j >= 0; j--) {
                if ((char) buffer[j] == '\n') {                
                    // pageStart only lands on line starts at whole multiples of LINE_MOD from the
                    // end, so pages align to 10-line blocks.
                    if ((lineCounter % LINE_MOD) == 0) {
                        pageStart = pos + j + 1;
                    }
                    lineCounter++;
                    if (lineCounter > aOffset) {
                        pos += j + 1;
                        break;
                    }
                } 
            }
            lastPos = pos;   
            // Stops once past aOffset lines, or at the start of the file.
            if (lineCounter > aOffset  || lastPos == 0) {
                break;
            }
        }

        // The file start was reached with at most aOffset lines. The count is rounded down to a
        // whole block, the page shrinks by the shortfall, and output starts at byte 0. For example,
        // offset 0 and count 2 on a 15-line file round to 10, so the first 10 lines are written.
        if (lineCounter <= aOffset) {
        	lineCounter = (lineCounter / LINE_MOD) * LINE_MOD;
        	aCount = aCount - (aOffset - lineCounter);
        	if (aCount < 0) aCount = 0;
            pageStart = lastPos;
            atStart = true;
        }
        
        int lines = 0;
        int n = 0;
        long pos = pageStart;
        while (lines < aCount) {
        	in.seek(pos); 
        	n = in.read(buffer);
        	// End of file ends the page early.
        	if (n <= 0) {
        		break;
        	}
        	for (int i=0; i<n; i++) {
                // DC1 is rewritten to a newline but is not counted as one. Only original newlines
                // count toward aCount.
                if (buffer[i] == 17) { // DC1 (aka CTRL-Q) used as line delimiter
                    buffer[i] = '\n';
                }
                else if (buffer[i] == 9) { // TAB
                    buffer[i] = ' ';
                }                   
                else if (buffer[i] == '\n' && ++lines == aCount) {                    
                    // Truncates the write just after the aCount-th newline.
                    n = i+1;
                }
           	}
        	aStream.write(buffer, 0, n);
        	pos += n;
        }
        return atStart;
    }
}
