// Stand-in for the Hub client library's user DTO.
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.jetpass.api.authority.User;

public class UserJSON extends IdItemJSON implements User {
    private String login;
    private String name;
    private Boolean banned;
    private String banReason;
    private Boolean guest;
    private ProfileJSON profile;
    private Collection<ProjectRoleJSON> projectRoles;
    private List<UserGroupJSON> groups;
    private List<ProjectTeamJSON> teams;
    private List<ProjectTeamJSON> transitiveTeams;
    private List<ProjectJSON> favoriteProjects;
    private List<DetailsJSON> details;
    private List<VcsUserNameJSON> vcsUserNames;
    private TwoFactorAuthenticationJSON twoFactorAuthentication;
    private WebauthnDeviceJSON webauthnDevice;

    public UserJSON() {}

    public UserJSON(User user) {
        setId(user.getId());
        login = user.getLogin();
        name = user.getName();
        banned = user.isBanned();
        guest = user.isGuest();
    }

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Boolean getBanned() { return banned; }
    public Boolean isBanned() { return banned; }
    public void setBanned(Boolean banned) { this.banned = banned; }
    public String getBanReason() { return banReason; }
    public void setBanReason(String banReason) { this.banReason = banReason; }
    public Boolean isGuest() { return guest; }
    public void setGuest(Boolean guest) { this.guest = guest; }
    public ProfileJSON getProfile() { return profile; }
    public void setProfile(ProfileJSON profile) { this.profile = profile; }
    public Collection<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
    public void setProjectRoles(Collection<ProjectRoleJSON> projectRoles) { this.projectRoles = projectRoles; }
    public List<UserGroupJSON> getGroups() { return groups; }
    public void setGroups(List<UserGroupJSON> groups) { this.groups = groups; }
    /** Teams the user is an own member of. */
    public List<ProjectTeamJSON> getTeams() { return teams; }
    public void setTeams(List<ProjectTeamJSON> teams) { this.teams = teams; }
    public List<ProjectTeamJSON> getTransitiveTeams() { return transitiveTeams; }
    public void setTransitiveTeams(List<ProjectTeamJSON> transitiveTeams) { this.transitiveTeams = transitiveTeams; }
    public List<ProjectJSON> getFavoriteProjects() { return favoriteProjects; }
    public void setFavoriteProjects(List<ProjectJSON> favoriteProjects) { this.favoriteProjects = favoriteProjects; }
    public Iterable<DetailsJSON> getDetails() { return details; }
    public void setDetails(Iterable<DetailsJSON> details) { this.details = copy(details); }
    public List<VcsUserNameJSON> getVcsUserNames() { return vcsUserNames; }
    public void setVCSUserNames(List<VcsUserNameJSON> vcsUserNames) { this.vcsUserNames = vcsUserNames; }
    public TwoFactorAuthenticationJSON getTwoFactorAuthentication() { return twoFactorAuthentication; }
    public void setTwoFactorAuthentication(TwoFactorAuthenticationJSON v) { twoFactorAuthentication = v; }
    public WebauthnDeviceJSON getWebauthnDevice() { return webauthnDevice; }
    public void setWebauthnDevice(WebauthnDeviceJSON webauthnDevice) { this.webauthnDevice = webauthnDevice; }

    private static List<DetailsJSON> copy(Iterable<DetailsJSON> items) {
        if (items == null) return null;
        List<DetailsJSON> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }
}
