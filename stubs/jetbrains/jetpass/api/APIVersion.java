// Stand-in for the Hub client library's API version switch.
package jetbrains.jetpass.api;

public enum APIVersion { NEW_TEAMS }
