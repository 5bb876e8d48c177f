/*
 * Contract for objects that write themselves to a BaseOutputStream and read back from a
 * BaseInputStream.
 */
package gim.stream;

public interface DataStreamable {
    void writeData(BaseOutputStream out);

    void readData(BaseInputStream in);
}
