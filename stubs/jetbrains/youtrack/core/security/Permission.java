// Stand-in for the host's permission enum: every constant the module names, with key, operation and implied permissions.
package jetbrains.youtrack.core.security;

import java.util.ArrayList;
import java.util.List;

public enum Permission {
    ADMIN_READ_APP("Read Settings", "View the application settings", true, Operation.READ, null),
    ADMIN_UPDATE_APP("Update Settings", "Change the application settings", true, Operation.UPDATE, null, "ADMIN_READ_APP"),
    READ_PROJECT_BASIC("Read Project Basic", "View the basic attributes of a project", false, Operation.READ, "Project"),
    UPDATE_PROJECT("Update Project", "Change project settings", false, Operation.UPDATE, "Project", "READ_PROJECT_BASIC"),
    READ_ISSUE("Read Issue", "View issues", false, Operation.READ, "Issue", "READ_PROJECT_BASIC"),
    PRIVATE_READ_ISSUE("Read Issue Private Fields", "View private fields of issues", false, Operation.PRIVATE_READ, "Issue", "READ_ISSUE"),
    CREATE_ISSUE("Create Issue", "Create issues", false, Operation.CREATE, "Issue", "READ_ISSUE"),
    UPDATE_ISSUE("Update Issue", "Change issues", false, Operation.UPDATE, "Issue", "READ_ISSUE"),
    PRIVATE_UPDATE_ISSUE("Update Issue Private Fields", "Change private fields of issues", false, Operation.PRIVATE_UPDATE, "Issue", "PRIVATE_READ_ISSUE"),
    DELETE_ISSUE("Delete Issue", "Delete issues", false, Operation.DELETE, "Issue", "UPDATE_ISSUE"),
    APPLY_COMMANDS_SILENTLY("Apply Commands Silently", "Apply commands without notifications", false, Operation.UPDATE, "Issue", "UPDATE_ISSUE"),
    DELETE_NOT_OWN_COMMENT("Delete Not Own Comment", "Delete comments of other users", false, Operation.DELETE_NOT_OWN, "IssueComment", "READ_ISSUE"),
    CREATE_WORK_ITEM("Create Work Item", "Add spent time to issues", false, Operation.CREATE, "IssueWorkItem", "READ_ISSUE"),
    CREATE_NOT_OWN_WORK_ITEM("Create Not Own Work Item", "Add spent time for other users", false, Operation.CREATE_NOT_OWN, "IssueWorkItem", "CREATE_WORK_ITEM"),
    UPDATE_WORK_ITEM("Update Work Item", "Change spent time records", false, Operation.UPDATE, "IssueWorkItem", "CREATE_WORK_ITEM"),
    CREATE_WATCH_FOLDER("Create Watch Folder", "Create tags and saved searches", true, Operation.CREATE, "WatchFolder"),
    SHARE_WATCH_FOLDER("Share Watch Folder", "Share tags and saved searches", true, Operation.UPDATE, "WatchFolder", "CREATE_WATCH_FOLDER"),
    READ_REPORT("Read Report", "View reports", true, Operation.READ, "Report"),
    CREATE_REPORT("Create Report", "Create reports", true, Operation.CREATE, "Report", "READ_REPORT"),
    SHARE_REPORT("Share Report", "Share reports", true, Operation.UPDATE, "Report", "CREATE_REPORT"),
    READ_ARTICLE("Read Article", "View articles", false, Operation.READ, "Article", "READ_PROJECT_BASIC"),
    CREATE_ARTICLE("Create Article", "Create articles", false, Operation.CREATE, "Article", "READ_ARTICLE"),
    UPDATE_ARTICLE("Update Article", "Change articles", false, Operation.UPDATE, "Article", "READ_ARTICLE"),
    DELETE_ARTICLE("Delete Article", "Delete articles", false, Operation.DELETE, "Article", "UPDATE_ARTICLE"),
    READ_ARTICLE_COMMENT("Read Article Comment", "View article comments", false, Operation.READ, "ArticleComment", "READ_ARTICLE"),
    CREATE_ARTICLE_COMMENT("Create Article Comment", "Comment articles", false, Operation.CREATE, "ArticleComment", "READ_ARTICLE_COMMENT"),
    UPDATE_ARTICLE_COMMENT("Update Article Comment", "Change article comments", false, Operation.UPDATE, "ArticleComment", "READ_ARTICLE_COMMENT"),
    DELETE_ARTICLE_COMMENT("Delete Article Comment", "Delete article comments", false, Operation.DELETE_NOT_OWN, "ArticleComment", "UPDATE_ARTICLE_COMMENT");

    // Keys with this prefix mark the application's own permissions.
    public static final String KEY_PREFIX = "JetBrains.YouTrack.";

    private final String visibleName;
    private final String humanizedDescription;
    private final boolean global;
    private final Operation operation;
    private final String persistentClass;
    private final String[] implied;

    Permission(String visibleName, String description, boolean global, Operation operation, String persistentClass, String... implied) {
        this.visibleName = visibleName;
        this.humanizedDescription = description;
        this.global = global;
        this.operation = operation;
        this.persistentClass = persistentClass;
        this.implied = implied;
    }

    public String getKey() {
        return KEY_PREFIX + name();
    }

    public String getVisibleName() {
        return visibleName;
    }

    public String getHumanizedDescription() {
        return humanizedDescription;
    }

    public boolean isGlobal() {
        return global;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getPersistentClass() {
        return persistentClass;
    }

    public Iterable<Permission> getImpliedPermissions() {
        List<Permission> result = new ArrayList<>();
        for (String name : implied) {
            result.add(valueOf(name));
        }
        return result;
    }
}
