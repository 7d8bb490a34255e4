/*
 * Sink for result lines, status text, error-span marking and clearing.
 */
package cz.cytefen.maxpr;

public interface AppendableResult {

    public void appendResult(String str);

    public void clearResults();

    public void setStatus(String str);

    public void markError(int offset, int length);
}
