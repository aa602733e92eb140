// Stand-in for the host's application info: name, version and build of the running application.
package jetbrains.youtrack.config;

public class CentralManager {
    public String getApplicationName() {
        return System.getProperty("application.name", "Issue Tracker");
    }

    public String getAppicationVersion() {
        return System.getProperty("application.version", "2024.1");
    }

    public String getAppicationBuild() {
        return System.getProperty("application.build", "1");
    }
}
