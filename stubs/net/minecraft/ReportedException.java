// Stand-in for the host game's class of the same name (the host game is not rebuilt here).
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(final Throwable cause) {
        super(cause);
    }
}
