/*
 * Holds one board's data (group link, visibility, activity counters and thumbnail list) plus the
 * current user's role on it. The constructor fills the board data but leaves userRole and isAdmin
 * unset, so every role check answers false until setUserRole or setAdmin is called. The permission
 * methods build on each other: isModerator reuses isOwner, and the poll and survey checks combine
 * the admin flag with those two.
 */
package com.telnelor.models;

import java.io.Serializable;
import java.util.List;

/**
 * Being Serializable, an instance can be written out only if the list placed in mediaThumbnails is
 * itself serializable.
 */
public class Board implements Serializable {
    private int id;
    private String name;
    private int groupId;
    private String groupName;
    private boolean isPublic;
    private int memberCount;
    private int mediaCount;
    private int chatCount;
    private int pollsCount;
    private String lastActivity;
    private List<String> mediaThumbnails;
    private String userRole;
    private boolean isAdmin;

    // Constructors
    public Board() {}

    public Board(int id, String name, int groupId, String groupName, boolean isPublic, 
                 int memberCount, int mediaCount, int chatCount, int pollsCount,
                 String lastActivity, List<String> mediaThumbnails) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.groupName = groupName;
        this.isPublic = isPublic;
        this.memberCount = memberCount;
        this.mediaCount = mediaCount;
        this.chatCount = chatCount;
        this.pollsCount = pollsCount;
        this.lastActivity = lastActivity;
        // The caller's list is stored by reference, so later changes to that list show through
        // getMediaThumbnails.
        this.mediaThumbnails = mediaThumbnails;
    }

    // Getters
    public int getId() { return id; }
    public String getName() { return name; }
    public int getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
    public boolean isPublic() { return isPublic; }
    public int getMemberCount() { return memberCount; }
    public int getMediaCount() { return mediaCount; }
    public int getChatCount() { return chatCount; }
    public int getPollsCount() { return pollsCount; }
    public String getLastActivity() { return lastActivity; }
    public List<String> getMediaThumbnails() { return mediaThumbnails; }

    // Setters
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
    public void setMemberCount(int memberCount) { this.memberCount = memberCount; }
    public void setMediaCount(int mediaCount) { this.mediaCount = mediaCount; }
    public void setChatCount(int chatCount) { this.chatCount = chatCount; }
    public void setPollsCount(int pollsCount) { this.pollsCount = pollsCount; }
    public void setLastActivity(String lastActivity) { this.lastActivity = lastActivity; }
    public void setMediaThumbnails(List<String> mediaThumbnails) { this.mediaThumbnails = mediaThumbnails; }
    
    // Role management getters/setters
    public String getUserRole() { return userRole; }
    public void setUserRole(String userRole) { this.userRole = userRole; }
    
    public boolean isAdmin() { return isAdmin; }
    public void setAdmin(boolean admin) { isAdmin = admin; }
    
    public boolean isOwner() { 
        // Matching ignores case, so "Owner" and "OWNER" both count; a null role gives false
        // because equalsIgnoreCase returns false for a null argument.
        return "owner".equalsIgnoreCase(userRole);
    }
    
    public boolean isModerator() { 
        // An owner also counts as a moderator, so role "owner" gives true here.
        return "moderator".equalsIgnoreCase(userRole) || isOwner();
    }
    
    public boolean canManagePolls() {
        // Since isModerator already covers owners, this is true when isAdmin is set or the role is
        // owner or moderator; for example, role "member" with isAdmin false gives false.
        return isAdmin || isOwner() || isModerator();
    }
    
    public boolean canCreateSurveys() {
        // Same test as canManagePolls but written separately, so changing one permission rule does
        // not change the other.
        return isAdmin || isOwner() || isModerator();
    }
}
