/*
 * Contract for a startable external process: start it, kill it gently, forcibly or with its
 * process tree, wait for its exit code, reach its standard streams and read its working pid.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.resourceusage.WithMaybePid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IsolableProcess extends WithMaybePid {
	void start() throws IOException;
	void niceKill() throws IOException;
	void evilKill() throws IOException;
	void evilKillTree() throws IOException;
	void niceThenEvilKill() throws IOException;
	int waitFor() throws InterruptedException;
	OutputStream getOutputStream() throws IOException;
	InputStream getInputStream() throws IOException;
	InputStream getErrorStream() throws IOException;
	int getWorkingPid();
}
