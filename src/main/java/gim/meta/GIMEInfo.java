/*
 * Plain public-field record of a name, a numeric version, a release string and a Java version.
 */
package gim.meta;

public class GIMEInfo
{
    public String name;
    public int version;
    public String release;
    public String javaVersion;
    
    public GIMEInfo(String name, int version, String release, String javaVersion)
    {
        this.name = name;
        this.version = version;
        this.release = release;
        this.javaVersion = javaVersion;
    }
    
}
