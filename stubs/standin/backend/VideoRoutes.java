package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in backend (see StandInBackend): the videos of the board chats (a board
 * message whose text holds a link to a video site, found the way the app's chat finds it) and
 * their funny / very funny / hilarious ratings. A rating by a signed-in user is that user's like
 * of the video.
 *
 * <ul>
 *   <li>GET /api/video_messages?group_id&amp;sort_by=new|rated&amp;limit: {success, data (board
 *       messages), videoCount (all videos of the group), sortBy}; "rated" keeps the rated videos,
 *       highest score first (funny 1, very funny 2, hilarious 3).</li>
 *   <li>POST /api/video_ratings {video_url, rating, message_id}: one rating per user and url (a new
 *       one replaces it); answers {total_ratings, is_hilarious}. GET /api/video_ratings?video_url:
 *       {stats: {videoUrl, funnyCount, veryFunnyCount, hilariousCount, totalRatings,
 *       averageScore}}.</li>
 *   <li>GET /api/liked_videos?group_id&amp;search&amp;limit: {success, data} of the caller's liked
 *       videos in the group as models.LikedVideo reads them. POST /api/liked_videos with a body
 *       {message_id, rating} likes the message's video, with only ?message_id unlikes it.</li>
 *   <li>GET /api/group_leaderboard?group_id: {success, group_id, leaderboard (members who posted
 *       videos, by score), user_stats (the caller)} as models.UserScore reads them.</li>
 *   <li>GET /video/{id} (www.dailymotion.com, a video site the chat previews): the video's page
 *       with its Open Graph title and image; GET /thumbnail/video/{id}?w=&h=: that image (400
 *       without both sizes).</li>
 * </ul>
 */
public final class VideoRoutes {
    public static final String RATINGS_TABLE = "video_ratings";
    private static final List<String> RATINGS = List.of("funny", "very_funny", "hilarious");
    private static final String[] VIDEO_HOSTS = {"facebook.com/", "fb.watch/", "youtube.com/", "youtu.be/",
            "instagram.com/", "tiktok.com/", "vimeo.com/", "dailymotion.com/"};

    private VideoRoutes() {
    }

    static void register(StandInBackend b) {
        b.route("GET", "/api/video_messages", VideoRoutes::videoMessages);
        b.route("POST", "/api/video_ratings", (r, s) -> {
            String url = AccountRoutes.firstNonEmpty(r.param("video_url"));
            String rating = r.param("rating");
            if (url == null || !RATINGS.contains(rating)) {
                return Response.fail(400, "video_url and a rating (funny, very_funny, hilarious) are required");
            }
            Store.User me = s.userForToken(r.token());
            rate(s, me, url, rating, AccountRoutes.firstNonEmpty(r.param("message_id")));
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("total_ratings", ratingsOf(s, url).size());
            o.put("is_hilarious", count(s, url, "hilarious") > 0);
            return Response.json(200, o);
        });
        b.route("GET", "/api/video_ratings", (r, s) -> {
            String url = r.param("video_url") == null ? "" : r.param("video_url");
            Map<String, Object> stats = new LinkedHashMap<>();
            int total = ratingsOf(s, url).size();
            stats.put("videoUrl", url);
            stats.put("funnyCount", count(s, url, "funny"));
            stats.put("veryFunnyCount", count(s, url, "very_funny"));
            stats.put("hilariousCount", count(s, url, "hilarious"));
            stats.put("totalRatings", total);
            stats.put("averageScore", total == 0 ? 0.0 : (double) score(s, url) / total);
            return Response.json(200, Map.of("stats", stats));
        });
        b.route("GET", "/api/liked_videos", VideoRoutes::likedVideos);
        b.route("POST", "/api/liked_videos", (r, s) -> {
            Store.User me = r.user();
            Map<String, Object> m = s.table(BoardRoutes.MESSAGES_TABLE).get(AccountRoutes.intParam(r, "message_id"));
            String url = m == null ? null : videoUrl((String) m.get("message"));
            if (url == null) {
                return Response.fail(404, "Video not found");
            }
            GroupPageRoutes.memberGroup(r, s, (Integer) m.get("group_id"));
            if (r.json().size() == 0) {
                for (Map<String, Object> row : ratingsOf(s, url)) {
                    if (Integer.valueOf(me.id).equals(row.get("user_id"))) {
                        s.table(RATINGS_TABLE).remove((Integer) row.get("id"));
                    }
                }
                return Response.ok("Video unliked", null);
            }
            String rating = RATINGS.contains(r.param("rating")) ? r.param("rating") : "funny";
            rate(s, me, url, rating, String.valueOf(m.get("id")));
            return Response.ok("Video liked", null);
        });
        b.route("GET", "/api/group_leaderboard", VideoRoutes::leaderboard);
        b.route("GET", "/video/{id}", (r, s) -> {
            String id = r.param("id").replaceAll("[^A-Za-z0-9]", "");
            String page = "<html><head><title>Video " + id + "</title><meta property=\"og:title\" content=\"Video "
                    + id + "\"><meta property=\"og:image\" content=\"https://" + r.host + "/thumbnail/video/" + id
                    + "?w=320&amp;h=180\"></head><body></body></html>";
            return Response.bytes("text/html; charset=utf-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
        b.route("GET", "/thumbnail/video/{id}", (r, s) -> r.param("w") == null || r.param("h") == null
                ? Response.fail(400, "w and h are required") : Response.bytes("image/gif", GiphyRoutes.gif("3060c0")));
    }

    /** The first word of text that links to a video site, or null. */
    static String videoUrl(String text) {
        for (String word : text == null ? new String[0] : text.split("\\s+")) {
            String lower = word.toLowerCase(Locale.US);
            for (String host : VIDEO_HOSTS) {
                if (lower.contains(host)) {
                    return word;
                }
            }
        }
        return null;
    }

    private static void rate(Store s, Store.User me, String url, String rating, String messageId) {
        if (me != null) {
            for (Map<String, Object> row : ratingsOf(s, url)) {
                if (Integer.valueOf(me.id).equals(row.get("user_id"))) {
                    s.table(RATINGS_TABLE).remove((Integer) row.get("id"));
                }
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("video_url", url);
        row.put("user_id", me == null ? null : me.id);
        row.put("rating", rating);
        row.put("message_id", messageId);
        row.put("created_at", Store.now());
        s.table(RATINGS_TABLE).insert(row);
    }

    private static List<Map<String, Object>> ratingsOf(Store s, String url) {
        return s.table(RATINGS_TABLE).where("video_url", url);
    }

    private static int count(Store s, String url, String rating) {
        int n = 0;
        for (Map<String, Object> row : ratingsOf(s, url)) {
            n += rating.equals(row.get("rating")) ? 1 : 0;
        }
        return n;
    }

    private static int score(Store s, String url) {
        int sum = 0;
        for (Map<String, Object> row : ratingsOf(s, url)) {
            sum += RATINGS.indexOf(row.get("rating")) + 1;
        }
        return sum;
    }

    /** The group's video messages, newest first. */
    private static List<Map<String, Object>> videos(Store s, int groupId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : BoardRoutes.groupMessages(s, groupId)) {
            if (videoUrl((String) m.get("message")) != null) {
                found.add(m);
            }
        }
        return found;
    }

    private static Response videoMessages(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        String sort = "rated".equals(r.param("sort_by")) ? "rated" : "new";
        List<Map<String, Object>> all = videos(s, groupId);
        List<Map<String, Object>> list = new ArrayList<>(all);
        if (sort.equals("rated")) {
            list.removeIf(m -> ratingsOf(s, videoUrl((String) m.get("message"))).isEmpty());
            list.sort((a, b) -> score(s, videoUrl((String) b.get("message"))) - score(s, videoUrl((String) a.get("message"))));
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> m : list.subList(0, Math.min(list.size(), r.intParam("limit", 50)))) {
            data.add(BoardRoutes.messageJson(s, m, me));
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("data", data);
        o.put("videoCount", all.size());
        o.put("sortBy", sort);
        return Response.json(200, o);
    }

    private static Response likedVideos(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        String search = r.param("search") == null ? "" : r.param("search").trim().toLowerCase(Locale.US);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> m : videos(s, groupId)) {
            String url = videoUrl((String) m.get("message"));
            Store.User poster = s.users.get((Integer) m.get("sender_id"));
            for (Map<String, Object> row : ratingsOf(s, url)) {
                String text = (m.get("message") + " " + poster.username + " " + poster.displayName).toLowerCase(Locale.US);
                if (!Integer.valueOf(me.id).equals(row.get("user_id")) || !text.contains(search)
                        || data.size() >= r.intParam("limit", 50)) {
                    continue;
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", row.get("id"));
                o.put("user_id", me.id);
                o.put("message_id", m.get("id"));
                o.put("video_url", url);
                o.put("message_text", m.get("message"));
                o.put("poster_user_id", poster.id);
                o.put("group_id", groupId);
                o.put("liked_at", row.get("created_at"));
                o.put("poster_username", poster.username);
                o.put("poster_display_name", poster.displayName);
                data.add(o);
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("data", data);
        return Response.json(200, o);
    }

    private static Response leaderboard(Request r, Store s) {
        Store.User me = r.user();
        int groupId = GroupPageRoutes.memberGroup(r, s, AccountRoutes.intParam(r, "group_id")).id;
        Map<Integer, int[]> group = tally(s, java.util.Collections.singletonList(groupId));
        Map<Integer, int[]> everywhere = tally(s, s.groups.keySet());
        List<Map<String, Object>> board = new ArrayList<>();
        group.forEach((userId, t) -> {
            Map<String, Object> o = userScore(s.users.get(userId), t, everywhere.get(userId));
            o.put("group_videos_posted", t[0]);
            o.put("group_likes_received", t[1]);
            o.put("group_score", t[2]);
            board.add(o);
        });
        board.sort((a, b) -> (Integer) b.get("group_score") - (Integer) a.get("group_score"));
        int liked = s.table(RATINGS_TABLE).where("user_id", me.id).size();
        Map<String, Object> stats = userScore(me, group.getOrDefault(me.id, new int[3]),
                everywhere.getOrDefault(me.id, new int[3]));
        stats.put("total_liked", liked);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("success", true);
        o.put("group_id", groupId);
        o.put("leaderboard", board);
        o.put("user_stats", stats);
        return Response.json(200, o);
    }

    /** Per poster: {videos posted, ratings received, score} over the given groups. */
    private static Map<Integer, int[]> tally(Store s, Iterable<Integer> groups) {
        Map<Integer, int[]> t = new LinkedHashMap<>();
        for (int groupId : groups) {
            for (Map<String, Object> m : videos(s, groupId)) {
                int[] row = t.computeIfAbsent((Integer) m.get("sender_id"), k -> new int[3]);
                String url = videoUrl((String) m.get("message"));
                row[0]++;
                row[1] += ratingsOf(s, url).size();
                row[2] += score(s, url);
            }
        }
        return t;
    }

    private static Map<String, Object> userScore(Store.User u, int[] group, int[] all) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("user_id", u.id);
        o.put("username", u.username);
        o.put("display_name", u.displayName);
        o.put("profile_picture", u.avatarUrl == null ? null : u.avatarUrl.substring(u.avatarUrl.lastIndexOf('/') + 1));
        o.put("score", all[2]);
        o.put("group_score", group[2]);
        o.put("likes_received", all[1]);
        o.put("total_likes_received", all[1]);
        o.put("videos_posted", all[0]);
        o.put("total_videos_posted", all[0]);
        return o;
    }
}
