/*
 * Writes text either straight to a PrintWriter or, while buffering is on, into an in-memory buffer
 * that flush later prints; each p and ln returns the writer so calls can be chained.
 */
package sg.vallavio.utils;

import java.io.PrintWriter;

public class ChainedWriter {

	private StringBuilder buffer = null;
	public final PrintWriter out;

	public ChainedWriter(PrintWriter writer) {
		this.out = writer;
	}

	public ChainedWriter p(String str) {
		if (this.buffer != null) {
			this.buffer.append(str);
		} else {
			this.out.print(str);
		}
		return this;
	}

	public ChainedWriter ln(String str) {
		if (this.buffer != null) {
			this.buffer.append(str).append("\n");
		} else {
			this.out.println(str);
		}
		return this;
	}

	public ChainedWriter p(Object o) {
		return p(o.toString());
	}

	public ChainedWriter ln(Object o) {
		return ln(o.toString());
	}

	public void setBufferize(boolean v) {
		// Flushes pending buffered text first, so switching mode never drops or reorders output.
		flush();
		this.buffer = v ? new StringBuilder() : null;
	}

	public String getBufferContent() {
		return this.buffer != null ? this.buffer.toString() : null;
	}

	public void clearBufferContent() {
		if (this.buffer != null) {
			this.buffer.delete(0, this.buffer.length());
		}
	}

	/**
	 * Prints and clears the buffer but does not flush the PrintWriter itself.
	 */
	public void flush() {
		if (this.buffer != null) {
			final String b = this.buffer.toString();
			if (b != null && b.length() > 0) {
				this.out.print(b);
			}
			clearBufferContent();
		}
	}
}
