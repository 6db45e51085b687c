package com.telnelor.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Gson model of a group. Because a no-arg constructor exists, Gson runs the field initializers, so
 * keys missing from the JSON keep the defaults below instead of false or 0.
 */
public class Group {
    @SerializedName("id")
    private int id;
    
    @SerializedName("name")
    private String name;
    
    @SerializedName("owner_id")
    private int ownerId;
    
    @SerializedName("is_public")
    private boolean isPublic;
    
    @SerializedName("created_at")
    private String createdAt;
    
    @SerializedName("member_count")
    private int memberCount = 0;
    
    @SerializedName("avatar")
    private String avatar;
    
    @SerializedName("description")
    private String description;
    
    /**
     * Compared case-insensitively by isOwner and isModerator; null gets its own handling in
     * canManageGroup.
     */
    @SerializedName("user_role")
    private String userRole; // The current user's role in this group (owner, moderator, member)
    
    @SerializedName("max_file_size_mb")
    private int maxFileSizeMb = 20; // Default 20MB
    
    @SerializedName("max_storage_mb")
    private int maxStorageMb = 500; // Default 500MB
    
    @SerializedName("allow_file_uploads")
    private boolean allowFileUploads = true; // Default allow uploads
    
    @SerializedName("has_pin")
    private boolean hasPin = false; // Whether group has PIN protection
    
    @SerializedName("requires_approval")
    private boolean requiresApproval = false; // Whether new members require admin approval
    
    /**
     * Backs both isFileUploadEnabled and isFileManagementEnabled; either setter changes both
     * getters.
     */
    @SerializedName("file_management_enabled")
    private boolean fileManagementEnabled = false; // Default disabled
    
    @SerializedName("chat_board_enabled")
    private boolean chatBoardEnabled = false; // Default disabled
    
    // Board feature flags
    @SerializedName("board_enabled")
    private boolean boardEnabled = false; // Enable unified Board tab
    
    @SerializedName("board_chat_enabled")
    private boolean boardChatEnabled = true; // Chat messages
    
    @SerializedName("board_files_enabled")
    private boolean boardFilesEnabled = true; // File sharing in board
    
    @SerializedName("board_polls_enabled")
    private boolean boardPollsEnabled = false; // Polls in board
    
    @SerializedName("board_ptt_enabled")
    private boolean boardPTTEnabled = true; // Voice chat (default enabled)
    
    /**
     * Separate from boardPollsEnabled; canCreatePolls reads only the board flag.
     */
    @SerializedName("polls_enabled")
    private boolean pollsEnabled = false; // Default disabled
    
    /**
     * Left null until getFeatures fills it with defaults.
     */
    @SerializedName("features")
    private Map<String, Boolean> features; // Feature flags: chat, poll, voice
    
    @SerializedName("is_listed")
    private boolean isListed;

    
    // File upload management fields
    
    @SerializedName("file_upload_status")
    private String fileUploadStatus = "disabled"; // disabled, pending, approved, denied
    
    @SerializedName("file_upload_requested_at")
    private String fileUploadRequestedAt;
    
    @SerializedName("file_upload_approved_at")
    private String fileUploadApprovedAt;
    
    @SerializedName("file_upload_approved_by")
    private int fileUploadApprovedBy;
    
    @SerializedName("upload_directory_path")
    private String uploadDirectoryPath;
    
    // Default constructor
    public Group() {}
    
    // Constructor for creating new groups
    public Group(String name, boolean isPublic) {
        this.name = name;
        this.isPublic = isPublic;
    }
    
    // Getters and setters
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Get display name without numeric suffix (removes -{digits} from end)
     */
    public String getDisplayName() {
        if (name == null) return null;
        
        // Remove suffix pattern: -{digits} from the end
        return name.replaceAll("-\\d+$", "");
    }
    
    public int getOwnerId() {
        return ownerId;
    }
    
    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }
    
    public boolean isPublic() {
        return isPublic;
    }
    
    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }
    
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    
    public int getMemberCount() {
        return memberCount;
    }
    
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
    
    public String getAvatar() {
        return avatar;
    }
    
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getUserRole() {
        return userRole;
    }
    
    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }
    
    public int getMaxFileSizeMb() {
        return maxFileSizeMb;
    }
    
    public void setMaxFileSizeMb(int maxFileSizeMb) {
        this.maxFileSizeMb = maxFileSizeMb;
    }
    
    public int getMaxStorageMb() {
        return maxStorageMb;
    }
    
    public void setMaxStorageMb(int maxStorageMb) {
        this.maxStorageMb = maxStorageMb;
    }
    
    public boolean getAllowFileUploads() {
        return allowFileUploads;
    }
    
    public void setAllowFileUploads(boolean allowFileUploads) {
        this.allowFileUploads = allowFileUploads;
    }
    
    public boolean hasPin() {
        return hasPin;
    }
    
    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }
    
    public boolean requiresApproval() {
        return requiresApproval;
    }
    
    public void setRequiresApproval(boolean requiresApproval) {
        this.requiresApproval = requiresApproval;
    }
    
    /**
     * Case-insensitive, so "Owner" and "OWNER" both count; a null role is false.
     */
    public boolean isOwner() {
        return "owner".equalsIgnoreCase(userRole);
    }
    
    /**
     * Owners also count as moderators, so a check for isModerator covers both.
     */
    public boolean isModerator() {
        return "moderator".equalsIgnoreCase(userRole) || isOwner();
    }
    
    /**
     * Writes a debug log line on every call, including the indirect calls from the board and
     * upload checks.
     */
    public boolean canManageGroup() {
        boolean result = isOwner() || isModerator();
        Log.d("Group", "canManageGroup() - userRole: '" + userRole + "', isOwner: " + isOwner() + ", isModerator: " + isModerator() + ", result: " + result);
        
        // If userRole is null, the user has no known role, so no manage permissions
        if (userRole == null) {
            Log.w("Group", "userRole is null - no manage permissions");
            return false;
        }
        
        return result;
    }
    
    /**
     * As in canManageGroup, a null role gives false here.
     */
    public boolean canDeleteGroup() {
        return isOwner(); // Only owners can delete groups
    }
    
    public boolean canChangeAvatar() {
        return isOwner(); // Only owners can change avatars
    }
    
    /**
     * Check if user can manage file uploads in this group
     */
    public boolean canManageUploads() {
        return canManageGroup(); // Only owners and moderators can manage uploads
    }
    
    /**
     * Check if file uploads are enabled for this group
     */
    public boolean isFileUploadEnabled() {
        return fileManagementEnabled;
    }
    
    public void setFileUploadEnabled(boolean fileUploadEnabled) {
        this.fileManagementEnabled = fileUploadEnabled;
    }
    
    /**
     * Get file management enabled status
     */
    public boolean isFileManagementEnabled() {
        return fileManagementEnabled;
    }
    
    public void setFileManagementEnabled(boolean fileManagementEnabled) {
        this.fileManagementEnabled = fileManagementEnabled;
    }
    
    /**
     * Check if chat board is enabled for this group
     */
    public boolean isChatBoardEnabled() {
        return chatBoardEnabled;
    }
    
    public void setChatBoardEnabled(boolean chatBoardEnabled) {
        this.chatBoardEnabled = chatBoardEnabled;
    }
    
    /**
     * Check if polls are enabled for this group
     */
    public boolean isPollsEnabled() {
        return pollsEnabled;
    }
    
    public void setPollsEnabled(boolean pollsEnabled) {
        this.pollsEnabled = pollsEnabled;
    }
    
    // Board feature getters and setters
    
    /**
     * Check if the unified Board tab is enabled
     */
    public boolean isBoardEnabled() {
        return boardEnabled;
    }
    
    public void setBoardEnabled(boolean boardEnabled) {
        this.boardEnabled = boardEnabled;
    }
    
    /**
     * Check if chat messages are enabled in board
     */
    public boolean isBoardChatEnabled() {
        return boardChatEnabled;
    }
    
    public void setBoardChatEnabled(boolean boardChatEnabled) {
        this.boardChatEnabled = boardChatEnabled;
    }
    
    /**
     * Check if file sharing is enabled in board
     */
    public boolean isBoardFilesEnabled() {
        return boardFilesEnabled;
    }
    
    public void setBoardFilesEnabled(boolean boardFilesEnabled) {
        this.boardFilesEnabled = boardFilesEnabled;
    }
    
    /**
     * Check if polls are enabled in board
     */
    public boolean isBoardPollsEnabled() {
        return boardPollsEnabled;
    }
    
    public void setBoardPollsEnabled(boolean boardPollsEnabled) {
        this.boardPollsEnabled = boardPollsEnabled;
    }
    
    /**
     * Check if push-to-talk is enabled in board
     */
    public boolean isBoardPTTEnabled() {
        return boardPTTEnabled;
    }
    
    public void setBoardPTTEnabled(boolean boardPTTEnabled) {
        this.boardPTTEnabled = boardPTTEnabled;
    }
    
    /**
     * Check if user can access board based on the board feature flag
     */
    public boolean canAccessBoard() {
        return boardEnabled;
    }
    
    /**
     * Check if user can manage board settings (owner/moderator only)
     */
    public boolean canManageBoardSettings() {
        return canManageGroup() && boardEnabled;
    }
    
    /**
     * Check if user can create polls in board
     */
    public boolean canCreatePolls() {
        return boardEnabled && boardPollsEnabled && canManageGroup();
    }
    
    /**
     * Check if user can upload files in board
     */
    public boolean canUploadFiles() {
        return boardEnabled && boardFilesEnabled && getAllowFileUploads() && 
               "approved".equals(fileUploadStatus);
    }
    

    
    // File upload management methods
    
    public String getFileUploadStatus() {
        return fileUploadStatus;
    }
    
    public void setFileUploadStatus(String fileUploadStatus) {
        this.fileUploadStatus = fileUploadStatus;
    }
    
    public String getFileUploadRequestedAt() {
        return fileUploadRequestedAt;
    }
    
    public void setFileUploadRequestedAt(String fileUploadRequestedAt) {
        this.fileUploadRequestedAt = fileUploadRequestedAt;
    }
    
    public String getFileUploadApprovedAt() {
        return fileUploadApprovedAt;
    }
    
    public void setFileUploadApprovedAt(String fileUploadApprovedAt) {
        this.fileUploadApprovedAt = fileUploadApprovedAt;
    }
    
    public int getFileUploadApprovedBy() {
        return fileUploadApprovedBy;
    }
    
    public void setFileUploadApprovedBy(int fileUploadApprovedBy) {
        this.fileUploadApprovedBy = fileUploadApprovedBy;
    }
    
    public String getUploadDirectoryPath() {
        return uploadDirectoryPath;
    }
    
    public void setUploadDirectoryPath(String uploadDirectoryPath) {
        this.uploadDirectoryPath = uploadDirectoryPath;
    }
    
    /**
     * Check if file upload status is pending approval
     */
    public boolean isFileUploadPending() {
        return "pending".equals(fileUploadStatus);
    }
    
    /**
     * Check if file upload status is approved
     */
    public boolean isFileUploadApproved() {
        return "approved".equals(fileUploadStatus);
    }
    
    /**
     * Check if file upload status is denied
     */
    public boolean isFileUploadDenied() {
        return "denied".equals(fileUploadStatus);
    }
    
    /**
     * Check if file upload status is disabled
     */
    public boolean isFileUploadDisabled() {
        return "disabled".equals(fileUploadStatus);
    }
    
    /**
     * Check if user can request file uploads (owner only)
     */
    public boolean canRequestFileUploads() {
        return isOwner() && (("disabled".equals(fileUploadStatus) || "denied".equals(fileUploadStatus)));
    }
    
    /**
     * Check if user can disable file uploads (owner only)
     */
    public boolean canDisableFileUploads() {
        return isOwner() && "approved".equals(fileUploadStatus);
    }
    
    /**
     * Get human-readable file upload status
     */
    public String getFileUploadStatusDisplay() {
        // Null is mapped to "" because switching on a null String throws. Null and unknown
        // statuses both show the disabled text.
        switch (fileUploadStatus == null ? "" : fileUploadStatus) {
            case "pending":
                return "Pending Admin Approval";
            case "approved":
                return "File Uploads Enabled";
            case "denied":
                return "Request Denied";
            case "disabled":
            default:
                return "File Uploads Disabled";
        }
    }
    
    /**
     * Missing features default to chat, poll and voice all on. The live map is returned, so
     * changes by callers persist, and setFeatures(null) brings the defaults back on the next call.
     */
    public Map<String, Boolean> getFeatures() {
        if (features == null) {
            features = new java.util.HashMap<>();
            // Default features enabled
            features.put("chat", true);
            features.put("poll", true);
            features.put("voice", true);
        }
        return features;
    }
    
    public void setFeatures(Map<String, Boolean> features) {
        this.features = features;
    }
    
    public boolean isListed() {
        return isListed;
    }
    
    public void setListed(boolean isListed) {
        this.isListed = isListed;
    }
    
}
