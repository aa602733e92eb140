// Stand-in for the host's permission operations.
package jetbrains.youtrack.core.security;

public enum Operation {
    CREATE, CREATE_NOT_OWN, READ, READ_NOT_OWN, PRIVATE_READ, PRIVATE_UPDATE, UPDATE, UPDATE_WATCHES,
    VIEW_VOTERS, VIEW_WATCHERS, UPDATE_NOT_OWN, DELETE, DELETE_NOT_OWN, READ_HIDDEN
}
