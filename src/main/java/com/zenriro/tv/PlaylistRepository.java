package com.zenriro.tv;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so it works as a namespace; the private constructor keeps it from
 * being instantiated.
 */
final class PlaylistRepository {

    /**
     * Upper bound on characters readLimited accepts from one response; going past it throws
     * IllegalStateException, which the retry loop in request does not catch, so the error reaches
     * the caller at once.
     */
    private static final int MAX_RESPONSE_CHARS = 120_000_000;

    /**
     * Cap on loop indexes for the VOD and series lists; skipped null or id-less entries still
     * count, so fewer items than this may be added.
     */
    private static final int MAX_XTREAM_ITEMS_PER_SECTION = 100_000;

    /**
     * Cap on channels parsed from an M3U playlist, also reused as the loop bound for Xtream live
     * streams.
     */
    private static final int MAX_M3U_CHANNELS = 100_000;

    private static final int PAGINATION_SIZE = 50;
    /**
     * One entry per attempt: the retry loops use the attempt index to pick the header, so this
     * array's length sets how many times each URL is tried.
     */
    private static final String[] USER_AGENTS = {
            "IPTVSmartersPlayer",
            "VLC/3.0.21 LibVLC/3.0.21",
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 Chrome/124.0 Mobile Safari/537.36"
    };
    /**
     * Written only after a successful load, so readers see the label of the most recent source
     * that worked; volatile because loads and reads may run on different threads.
     */
    private static volatile String lastPlaylistName = "Playlist";
    private static volatile String lastPlaylistExpiry = "Validité non indiquée";

    private PlaylistRepository() {
    }

    /**
     * Never throws: any URL that does not look like a stored Xtream movie link, any network or
     * JSON error, leads to a fallback built only from the channel's own name, image and rating.
     */
    static MovieDetails loadMovieDetails(Channel channel) {
        MovieDetails fallback = new MovieDetails(channel.name, "", "", "", "", "", "",
                channel.imageUrl, "", channel.rating);

        if (channel.streamUrl == null || !channel.streamUrl.matches("(?i)^https?://[^/]+(?::\\d+)?/movie/[^/]+/[^/]+/[^/?]+.*$")) {
            return fallback;
        }

        try {
            URI uri = URI.create(channel.streamUrl);
            // For "/movie/u/p/12.mkv" the split gives ["", "movie", "u", "p", "12.mkv"], so the
            // leading empty element explains why length 5 and index 1 are checked.
            String[] parts = uri.getPath().split("/");
            if (parts.length < 5 || !"movie".equalsIgnoreCase(parts[1])) {
                return fallback;
            }

            String vodId = parts[4];
            // Strips the container extension, e.g. "12.mkv" becomes "12"; requiring dotIndex > 0
            // keeps a name that only starts with a dot unchanged.
            int dotIndex = vodId.lastIndexOf('.');
            if (dotIndex > 0) {
                vodId = vodId.substring(0, dotIndex);
            }

            // Raw authority keeps the port and any percent-encoding as they were, so the info
            // request goes to the same host and port as the stream.
            String server = uri.getScheme() + "://" + uri.getRawAuthority();
            // getPath returns decoded segments, so user, password and id are encoded again before
            // going into the query string.
            String infoUrl = server + "/player_api.php?username=" + encode(parts[2])
                    + "&password=" + encode(parts[3])
                    + "&action=get_vod_info&vod_id=" + encode(vodId);

            JSONObject root = new JSONObject(request(infoUrl));
            JSONObject info = root.optJSONObject("info");
            JSONObject movieData = root.optJSONObject("movie_data");
            // Missing objects become empty ones so every optString below yields "" instead of
            // needing null checks.
            if (info == null) info = new JSONObject();
            if (movieData == null) movieData = new JSONObject();

            String title = firstNonEmpty(info.optString("name"), movieData.optString("name"), channel.name);
            String plot = firstNonEmpty(info.optString("plot"), info.optString("description"));
            String genre = info.optString("genre");
            String cast = firstNonEmpty(info.optString("cast"), info.optString("actors"));
            String director = info.optString("director");
            String releaseDate = firstNonEmpty(info.optString("releasedate"), info.optString("release_date"), info.optString("year"));
            String duration = firstNonEmpty(info.optString("duration"), info.optString("duration_secs"));
            // Backdrop order: backdrop_path first, then movie_image, cover_big, and finally the
            // channel's own image.
            String backdropUrl = firstBackdrop(info);
            if (backdropUrl.isEmpty()) {
                backdropUrl = firstNonEmpty(info.optString("movie_image"), info.optString("cover_big"), channel.imageUrl);
            }
            String trailer = firstNonEmpty(info.optString("youtube_trailer"), info.optString("trailer"));
            // Uses the server's rating, or the channel's when the key is absent; a result of zero
            // or less falls back to rating_5based doubled, e.g. 3.5 becomes 7.0, and to 0 when
            // that is absent too.
            double rating = info.optDouble("rating", channel.rating);
            if (rating <= 0) {
                rating = info.optDouble("rating_5based", 0) * 2;
            }

            return new MovieDetails(title, plot, genre, cast, director, releaseDate, duration,
                    backdropUrl, trailer, rating);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static SeriesDetails loadSeriesDetails(Channel channel) throws Exception {
        if (channel.streamUrl == null || !channel.streamUrl.startsWith("xtream-series://")) {
            List<SeriesEpisode> episodes = new ArrayList<>();
            episodes.add(new SeriesEpisode(1, channel.name, "", "", channel.imageUrl, channel.streamUrl));
            List<SeriesSeason> seasons = new ArrayList<>();
            seasons.add(new SeriesSeason(1, "Saison 1", episodes));
            return new SeriesDetails(channel.name, "", "", "", "", channel.imageUrl, channel.rating, seasons);
        }

        URI uri = URI.create(channel.streamUrl);
        // queryValue decodes once, but loadXtreamSeries encoded the already encoded credentials a
        // second time, so username and password come back in their single-encoded form.
        String server = queryValue(uri, "server");
        String username = queryValue(uri, "user");
        String password = queryValue(uri, "pass");
        String seriesId = queryValue(uri, "id");

        if (server.isEmpty() || username.isEmpty() || password.isEmpty() || seriesId.isEmpty()) {
            throw new IOException("Les informations de cette série sont incomplètes.");
        }

        // Username and password are concatenated as they are because they are already URL-encoded
        // once; only the series id is encoded here.
        String seriesUrl = server + "/player_api.php?username=" + username
                + "&password=" + password
                + "&action=get_series_info&series_id=" + encode(seriesId);

        JSONObject root = new JSONObject(request(seriesUrl));
        JSONObject info = root.optJSONObject("info");
        if (info == null) {
            info = new JSONObject();
        }
        String title = firstNonEmpty(info.optString("name"), channel.name);
        String plot = firstNonEmpty(info.optString("plot"), info.optString("description"));
        String genre = info.optString("genre");
        String cast = firstNonEmpty(info.optString("cast"), info.optString("actors"));
        String releaseDate = firstNonEmpty(info.optString("releaseDate"), info.optString("release_date"), info.optString("year"));
        String backdropUrl = firstBackdrop(info);
        if (backdropUrl.isEmpty()) {
            backdropUrl = firstNonEmpty(info.optString("cover"), info.optString("cover_big"), channel.imageUrl);
        }
        double rating = info.optDouble("rating", channel.rating);
        if (rating <= 0) {
            rating = info.optDouble("rating_5based", 0) * 2;
        }

        JSONObject episodesBySeason = root.optJSONObject("episodes");
        List<SeriesSeason> seasons = new ArrayList<>();
        if (episodesBySeason != null) {
            // Each key of the episodes object is a season; its value is expected to be the array
            // of that season's episodes.
            Iterator<String> seasonKeys = episodesBySeason.keys();
            while (seasonKeys.hasNext()) {
                String seasonKey = seasonKeys.next();
                JSONArray episodesArray = episodesBySeason.optJSONArray(seasonKey);
                // Seasons with a missing or empty array are skipped before any number is worked
                // out.
                if (episodesArray == null || episodesArray.length() == 0) {
                    continue;
                }
                // Numeric keys give the season directly, e.g. "2" gives 2; a non-numeric key
                // parses to 0 and then takes the first episode's season field, or 1.
                int seasonNumber = (int) parseLong(seasonKey);
                if (seasonNumber <= 0) {
                    JSONObject firstEpisode = episodesArray.optJSONObject(0);
                    seasonNumber = firstEpisode == null ? 1 : firstEpisode.optInt("season", 1);
                }

                List<SeriesEpisode> episodes = new ArrayList<>();
                for (int i = 0; i < episodesArray.length(); i++) {
                    JSONObject item = episodesArray.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String episodeId = item.optString("id");
                    // An episode without an id cannot form a playable URL, so it is left out.
                    if (episodeId.isEmpty()) {
                        continue;
                    }
                    String extension = item.optString("container_extension", "mp4");
                    // Only 2 to 5 letters or digits are kept as the extension; "m3u8" passes,
                    // while "" or "mpeg-ts" becomes "mp4".
                    if (!extension.matches("(?i)[a-z0-9]{2,5}")) {
                        extension = "mp4";
                    }
                    JSONObject episodeInfo = item.optJSONObject("info");
                    if (episodeInfo == null) {
                        episodeInfo = new JSONObject();
                    }
                    // Missing episode numbers fall back to the position in the array plus one.
                    int episodeNumber = item.optInt("episode_num", i + 1);
                    String episodeTitle = firstNonEmpty(item.optString("title"), episodeInfo.optString("name"), "Épisode " + episodeNumber);
                    String episodePlot = firstNonEmpty(episodeInfo.optString("plot"), episodeInfo.optString("description"));
                    String duration = firstNonEmpty(episodeInfo.optString("duration"), episodeInfo.optString("duration_secs"));
                    String image = firstNonEmpty(episodeInfo.optString("movie_image"), episodeInfo.optString("cover_big"), channel.imageUrl);
                    // Same path shape as Xtream movie links, with credentials in the
                    // single-encoded form described above.
                    String episodeUrl = server + "/series/" + username + "/" + password + "/" + episodeId + "." + extension;

                    episodes.add(new SeriesEpisode(episodeNumber, episodeTitle, episodePlot, duration, image, episodeUrl));
                }
                // A season whose entries were all skipped is dropped, so every returned season has
                // at least one episode.
                if (!episodes.isEmpty()) {
                    // Episodes and then seasons are sorted by number, so display order does not
                    // depend on the order the server sends.
                    Collections.sort(episodes, (first, second) -> Integer.compare(first.number, second.number));
                    seasons.add(new SeriesSeason(seasonNumber, "Saison " + seasonNumber, episodes));
                }
            }
        }
        Collections.sort(seasons, (first, second) -> Integer.compare(first.number, second.number));

        // After filtering, an empty result is reported as an error rather than returned.
        if (seasons.isEmpty()) {
            throw new IOException("Aucun épisode n’est disponible pour cette série.");
        }

        return new SeriesDetails(title, plot, genre, cast, releaseDate, backdropUrl, rating, seasons);
    }

    /**
     * backdrop_path may be a JSON array, whose first element is used, or a single string; anything
     * else gives "".
     */
    private static String firstBackdrop(JSONObject info) {
        JSONArray backdrops = info.optJSONArray("backdrop_path");
        if (backdrops != null && backdrops.length() > 0) {
            return backdrops.optString(0, "");
        }
        Object value = info.opt("backdrop_path");
        if (value instanceof String) {
            return (String) value;
        }
        return "";
    }

    /**
     * Returns the first argument that is not null, blank or the literal text "null", trimmed; e.g.
     * (" ", "null", " Alien ") gives "Alien", and no match gives "".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Case-insensitive substring test for either Xtream endpoint anywhere in the URL; null or
     * blank input is false.
     */
    static boolean isXtreamUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        String lower = url.toLowerCase();
        return lower.contains("/get.php") || lower.contains("/player_api.php");
    }

    /**
     * Rebuilds the server from scheme, host and an explicit port only, dropping path and query;
     * getPort returns -1 when no port is written, so none is added.
     */
    static XtreamCreds extractXtreamCredentials(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("URL vide");
        }

        URI uri = URI.create(url);
        String server = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() > 0) {
            server += ":" + uri.getPort();
        }

        String username = queryValue(uri, "username");
        String password = queryValue(uri, "password");

        // The username must contain non-space text, while the password only has to be non-empty,
        // so a password of spaces is accepted.
        if (username.trim().isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Identifiants manquants dans l'URL Xtream.");
        }

        return new XtreamCreds(server, username, password);
    }

    /**
     * Fetches and parses an M3U playlist, trying each User-Agent in turn; 2xx responses are parsed
     * straight from the stream, 401 or 404 end the attempts, other statuses move to the next
     * agent.
     */
    static List<Channel> loadM3u(String rawUrl) throws Exception {
        String address = normalizeAddress(rawUrl);
        validateHttpUrl(address);

        IOException lastFailure = null;
        // Stays -1 until some attempt gets an HTTP status; after that it keeps the last status
        // seen even if a later attempt fails on the network.
        int statusCode = -1;

        for (int attempt = 0; attempt < USER_AGENTS.length; attempt++) {
            String userAgent = USER_AGENTS[attempt];
            HttpURLConnection connection = null;
            try {
                connection = openConnection(address, userAgent);
                statusCode = connection.getResponseCode();
                if (statusCode >= 200 && statusCode < 300) {
                    List<Channel> channels = parseM3uStream(connection.getInputStream(), address);
                    // An empty playlist throws IllegalStateException, which is not caught below,
                    // so it ends all attempts at once instead of trying another agent.
                    if (channels.isEmpty()) {
                        throw new IllegalStateException("Aucune chaîne valide trouvée dans cette playlist.");
                    }
                    // Labels change only here, after a non-empty parse; M3U sources carry no
                    // expiry, so the neutral text is restored.
                    lastPlaylistName = hostLabel(address);
                    lastPlaylistExpiry = "Validité non indiquée";
                    return channels;
                }
                // 401/404 stop retrying; other HTTP errors try the next user agent without pausing.
                if (statusCode == 401 || statusCode == 404) {
                    break;
                }
                // Skips the pause below, so only network errors wait before the next attempt.
                continue;
            } catch (IOException error) {
                lastFailure = error;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // No pause after the final attempt, since nothing follows it.
            if (attempt + 1 < USER_AGENTS.length) {
                pauseBeforeRetry(attempt);
            }
        }

        // A network message is used only if no attempt ever got a status; e.g. a 503 followed by a
        // timeout reports error 503.
        if (lastFailure != null && statusCode < 0) {
            throw new IOException(networkFailureMessage(lastFailure), lastFailure);
        }
        throw new IOException("Le serveur a répondu avec l’erreur " + statusCode + ".");
    }

    /**
     * Line-driven state machine: #EXTM3U sets the EPG URL for the whole list, #EXTINF fills
     * pending fields, and the next non-comment line becomes the stream URL of a new channel, after
     * which the pending fields reset.
     */
    private static List<Channel> parseM3uStream(InputStream inputStream, String address) throws IOException {
        List<Channel> channels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8), 32 * 1024)) {
            String line;
            String pendingName = null;
            String pendingGroup = "Autres";
            String pendingLogo = "";
            String pendingTvgId = "";
            String playlistEpgUrl = "";
            // Stops reading as soon as the channel cap is reached, leaving the rest of the stream
            // unread.
            while ((line = reader.readLine()) != null && channels.size() < MAX_M3U_CHANNELS) {
                // Removes byte-order marks so the first line's #EXTM3U tag is still recognised.
                line = line.replace("\uFEFF", "").trim();
                if (line.toUpperCase().startsWith("#EXTM3U")) {
                    playlistEpgUrl = firstNonEmpty(attribute(line, "url-tvg"), attribute(line, "x-tvg-url"));
                    if (playlistEpgUrl.contains(",")) {
                        playlistEpgUrl = playlistEpgUrl.split(",", 2)[0].trim();
                    }
                    if (!playlistEpgUrl.isEmpty()) {
                        playlistEpgUrl = resolveUrl(address, playlistEpgUrl);
                    }
                } else if (line.toUpperCase().startsWith("#EXTINF")) {
                    // The channel name is the text after the last comma, trimmed; with no comma a
                    // default name is used.
                    int comma = line.lastIndexOf(',');
                    pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "Chaîne sans nom";
                    pendingGroup = attribute(line, "group-title");
                    if (pendingGroup.isEmpty()) pendingGroup = "Autres";
                    pendingLogo = attribute(line, "tvg-logo");
                    pendingTvgId = attribute(line, "tvg-id");
                } else if (!line.isEmpty() && !line.startsWith("#") && pendingName != null) {
                    String streamUrl = resolveUrl(address, line);
                    // Relative URLs are resolved against the playlist address before classify
                    // decides live, movie or series from name, group and URL.
                    channels.add(new Channel(pendingName, pendingGroup, streamUrl,
                            classify(pendingName, pendingGroup, streamUrl), pendingLogo, 0, 0, false, 0, pendingTvgId, playlistEpgUrl));
                    pendingName = null;
                    pendingGroup = "Autres";
                    pendingLogo = "";
                    pendingTvgId = "";
                }
            }
        }
        return channels;
    }

    /**
     * Authenticates against player_api.php, then collects live channels, movies and series into
     * one list; fallback credentials, when non-blank, override those in the URL and must not be
     * null since they are trimmed.
     */
    static List<Channel> loadXtream(String inputUrl,
                                    String fallbackUsername,
                                    String fallbackPassword) throws Exception {
        String address = normalizeAddress(inputUrl);
        URI uri = URI.create(address);
        String username = fallbackUsername.trim().isEmpty() ? queryValue(uri, "username") : fallbackUsername;
        String password = fallbackPassword.isEmpty() ? queryValue(uri, "password") : fallbackPassword;
        // Strips the API path and trailing slashes, so the validated base works for every endpoint
        // below.
        String server = normalizeServer(address);
        validateHttpUrl(server);

        if (username.trim().isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("L’identifiant et le mot de passe sont requis.");
        }

        // Encoded once here; these encoded forms go into every URL this load builds, including the
        // series links.
        String encodedUsername = encode(username.trim());
        String encodedPassword = encode(password);
        String api = server + "/player_api.php?username=" + encodedUsername
                + "&password=" + encodedPassword;

        JSONObject auth = new JSONObject(request(api));
        JSONObject user = auth.optJSONObject("user_info");
        // The account passes if auth is 1 or the status is "Active"; a missing user_info always
        // fails.
        if (user == null
                || (user.optInt("auth", 0) != 1
                && !"Active".equalsIgnoreCase(user.optString("status", "")))) {
            throw new IOException("Ce compte Xtream n’est pas actif ou les identifiants sont incorrects.");
        }
        lastPlaylistName = hostLabel(server);
        // exp_date holds Unix seconds; expiryLabel turns it into French text.
        lastPlaylistExpiry = expiryLabel(user.optString("exp_date"));

        JSONArray categories = new JSONArray(request(api + "&action=get_live_categories"));
        // Maps category id to name; streams whose category is unknown or blank end up under
        // "Autres".
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                names.put(category.optString("category_id"), category.optString("category_name", "Autres"));
            }
        }

        JSONArray streams = new JSONArray(request(api + "&action=get_live_streams"));
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < streams.length() && i < MAX_M3U_CHANNELS; i++) {
            JSONObject item = streams.optJSONObject(i);
            if (item == null) continue;
            int streamId = item.optInt("stream_id", -1);
            // Entries without a usable stream_id get -1 from optInt and are skipped.
            if (streamId < 0) continue;
            String category = names.get(item.optString("category_id"));
            if (category == null || category.trim().isEmpty()) category = "Autres";
            // Live URL shape is server/live/user/password/id.ts, which buildCatchupUrl and
            // parseXtreamLiveUrl later match.
            String streamUrl = server + "/live/" + encodedUsername + "/" + encodedPassword
                    + "/" + streamId + ".ts";
            // Catchup is marked available only when the archive flag is 1 and the archive lasts at
            // least one day.
            boolean catchupAvailable = item.optInt("tv_archive", 0) == 1;
            int catchupDays = item.optInt("tv_archive_duration", 0);
            channels.add(new Channel(item.optString("name"), category, streamUrl, Channel.Type.LIVE,
                    item.optString("stream_icon"), 0, 0, catchupAvailable && catchupDays > 0, catchupDays));
        }

        // Movie and series failures are swallowed inside these calls, so live channels are still
        // returned; the empty check runs after them, so a VOD-only account also loads.
        loadXtreamMovies(server, encodedUsername, encodedPassword, api, channels);
        loadXtreamSeries(server, encodedUsername, encodedPassword, api, channels);
        if (channels.isEmpty()) {
            throw new IOException("Aucune chaîne en direct n’est disponible sur ce compte.");
        }
        return channels;
    }

    static String getLastPlaylistName() {
        return lastPlaylistName;
    }

    static String getLastPlaylistExpiry() {
        return lastPlaylistExpiry;
    }

    static String buildCatchupUrl(Channel channel, Date start, int durationMinutes) {
        if (channel == null || channel.streamUrl == null) return "";
        Matcher live = Pattern.compile("(?i)^(https?://[^/]+(?::\\d+)?)/live/([^/]+)/([^/]+)/([0-9]+)\\.[a-z0-9]+$")
                .matcher(channel.streamUrl.trim());
        if (!live.find()) return "";
        String server = live.group(1);
        String username = live.group(2);
        String password = live.group(3);
        String id = live.group(4);
        // Start time is formatted in the device's default time zone; Locale.US keeps ASCII digits.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(start);
        return server + "/timeshift/" + username + "/" + password + "/" + durationMinutes
                + "/" + timestamp + "/" + id + ".ts";
    }

    /**
     * Splits a live URL into {server, user, password, id}, or returns null when the URL does not
     * have that shape.
     */
    private static String[] parseXtreamLiveUrl(String streamUrl) {
        if (streamUrl == null) return null;
        Matcher live = Pattern.compile("(?i)^(https?://[^/]+(?::\\d+)?)/live/([^/]+)/([^/]+)/([0-9]+)\\.[a-z0-9]+$")
                .matcher(streamUrl.trim());
        if (!live.find()) return null;
        return new String[]{live.group(1), live.group(2), live.group(3), live.group(4)};
    }

    /**
     * Credentials are copied as they appear in the live path, so they stay in their encoded form.
     */
    static String xtreamXmlTvUrl(Channel channel) {
        String[] parts = parseXtreamLiveUrl(channel == null ? null : channel.streamUrl);
        if (parts == null) return "";
        return parts[0] + "/xmltv.php?username=" + parts[1] + "&password=" + parts[2];
    }

    /**
     * Non-Xtream channels are delegated to XmlTvRepository; Xtream ones try get_short_epg (6 rows)
     * and then get_simple_data_table, stopping at the first action that yields programmes, with
     * errors from one action moving on to the next.
     */
    static List<EpgProgram> fetchShortEpg(Channel channel) {
        List<EpgProgram> programs = new ArrayList<>();
        String[] parts = parseXtreamLiveUrl(channel == null ? null : channel.streamUrl);
        if (parts == null) return XmlTvRepository.fetch(channel);
        String base = parts[0];
        String username = parts[1];
        String password = parts[2];
        String id = parts[3];
        String api = base + "/player_api.php?username=" + username + "&password=" + password;
        String[] actions = {
                "&action=get_short_epg&stream_id=" + id + "&limit=6",
                "&action=get_simple_data_table&stream_id=" + id
        };
        for (String action : actions) {
            try {
                JSONObject root = new JSONObject(request(api + action));
                JSONArray rows = root.optJSONArray("epg_listings");
                if (rows == null) continue;
                // Text times are parsed in the device's default time zone; rows whose text is
                // missing or malformed fall back to the Unix timestamps below.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                for (int i = 0; i < rows.length(); i++) {
                    // A row that is not an object throws and ends this action; rows added before
                    // it stay, and the next action is still tried.
                    JSONObject row = rows.getJSONObject(i);
                    String title = decodeEpgText(row.optString("title", ""));
                    String description = decodeEpgText(row.optString("description", ""));
                    Date start = parseEpgDate(format, row.optString("start", ""));
                    Date end = parseEpgDate(format, row.optString("end", ""));
                    if (start == null) start = timestampDate(row.optLong("start_timestamp", 0));
                    if (end == null) end = timestampDate(row.optLong("stop_timestamp", row.optLong("end_timestamp", 0)));
                    // Rows with neither a title nor a start time are dropped.
                    if (!title.isEmpty() || start != null) {
                        programs.add(new EpgProgram(title, description, start, end));
                    }
                }
                if (!programs.isEmpty()) break;
            } catch (Exception ignored) {
            }
        }
        // Ascending by start, with programmes lacking a start placed last.
        Collections.sort(programs, (a, b) -> {
            if (a.start == null) return b.start == null ? 0 : 1;
            if (b.start == null) return -1;
            return a.start.compareTo(b.start);
        });
        return programs;
    }

    /**
     * Values below 10^10 are read as seconds and scaled, e.g. 1700000000 becomes 1700000000000 ms;
     * larger values are taken as milliseconds; zero or less gives null.
     */
    private static Date timestampDate(long value) {
        if (value <= 0) return null;
        return new Date(value < 10_000_000_000L ? value * 1000L : value);
    }

    private static Date parseEpgDate(SimpleDateFormat format, String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            return format.parse(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * EPG text arrives Base64-encoded; if decoding throws, the trimmed raw text is returned
     * instead.
     */
    private static String decodeEpgText(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8").trim();
        } catch (Exception ignored) {
            return value.trim();
        }
    }

    /**
     * Appends movie entries for the account; any failure is swallowed, and entries added before it
     * stay in the output.
     */
    private static void loadXtreamMovies(String server, String username, String password,
                                         String api, List<Channel> output) {
        try {
            JSONArray categories = new JSONArray(request(api + "&action=get_vod_categories"));
            Map<String, String> names = new HashMap<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    names.put(category.optString("category_id"), category.optString("category_name", "Films"));
                }
            }

            JSONArray streams = new JSONArray(request(api + "&action=get_vod_streams"));
            for (int i = 0; i < streams.length() && i < MAX_XTREAM_ITEMS_PER_SECTION; i++) {
                JSONObject item = streams.optJSONObject(i);
                if (item == null) continue;
                int streamId = item.optInt("stream_id", -1);
                if (streamId < 0) continue;
                String extension = item.optString("container_extension", "mp4");
                if (!extension.matches("(?i)[a-z0-9]{2,5}")) extension = "mp4";
                String category = names.get(item.optString("category_id"));
                if (category == null || category.trim().isEmpty()) category = "Films";
                // Movie URLs use server/movie/user/password/id.ext, the shape loadMovieDetails
                // checks for.
                String streamUrl = server + "/movie/" + username + "/" + password
                        + "/" + streamId + "." + extension;
                double rating = item.optDouble("rating", 0);
                // Zero or missing ratings fall back to the 5-based score doubled, as in
                // loadMovieDetails.
                if (rating <= 0) rating = item.optDouble("rating_5based", 0) * 2;
                // added is read as a number, so missing or non-numeric values store 0.
                long addedAt = parseLong(item.optString("added"));
                output.add(new Channel(item.optString("name"), category, streamUrl, Channel.Type.MOVIE,
                        item.optString("stream_icon"), rating, addedAt));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null, blank or non-numeric input gives 0 rather than an exception; callers treat 0 as
     * unknown.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Appends series entries under synthetic URLs, swallowing any failure like loadXtreamMovies.
     */
    private static void loadXtreamSeries(String server, String username, String password,
                                         String api, List<Channel> output) {
        try {
            JSONArray categories = new JSONArray(request(api + "&action=get_series_categories"));
            Map<String, String> names = new HashMap<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    names.put(category.optString("category_id"), category.optString("category_name", "Séries"));
                }
            }

            JSONArray series = new JSONArray(request(api + "&action=get_series"));
            for (int i = 0; i < series.length() && i < MAX_XTREAM_ITEMS_PER_SECTION; i++) {
                JSONObject item = series.optJSONObject(i);
                if (item == null) continue;
                int seriesId = item.optInt("series_id", -1);
                if (seriesId < 0) continue;
                String category = names.get(item.optString("category_id"));
                if (category == null || category.trim().isEmpty()) category = "Séries";
                // Each parameter is encoded so queryValue can read it back; username and password
                // are already encoded, so they are encoded a second time.
                String streamUrl = "xtream-series://open?server=" + encode(server)
                        + "&user=" + encode(username)
                        + "&pass=" + encode(password)
                        + "&id=" + seriesId;
                output.add(new Channel(item.optString("name"), category, streamUrl, Channel.Type.SERIES,
                        item.optString("cover")));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a playable URL for the first episode of the first season, in key order, whose first
     * entry has an id; only index 0 of each season is checked.
     */
    static String resolveFirstSeriesEpisode(String streamUrl) throws Exception {
        URI uri = URI.create(streamUrl);
        String server = queryValue(uri, "server");
        String username = queryValue(uri, "user");
        String password = queryValue(uri, "pass");
        String seriesId = queryValue(uri, "id");
        if (server.isEmpty() || username.isEmpty() || password.isEmpty() || seriesId.isEmpty()) {
            throw new IOException("Les informations de cette série sont incomplètes.");
        }

        // As in loadSeriesDetails, credentials come back single-encoded from queryValue and are
        // used without encoding again.
        String api = server + "/player_api.php?username=" + username
                + "&password=" + password + "&action=get_series_info&series_id=" + encode(seriesId);
        JSONObject info = new JSONObject(request(api));
        JSONObject episodes = info.optJSONObject("episodes");
        if (episodes == null) {
            throw new IOException("Aucun épisode disponible pour cette série.");
        }

        Iterator<String> seasons = episodes.keys();
        while (seasons.hasNext()) {
            JSONArray list = episodes.optJSONArray(seasons.next());
            if (list == null || list.length() == 0) continue;
            JSONObject episode = list.optJSONObject(0);
            if (episode == null) continue;
            String id = episode.optString("id");
            String extension = episode.optString("container_extension", "mp4");
            if (!extension.matches("(?i)[a-z0-9]{2,5}")) extension = "mp4";
            if (!id.isEmpty()) {
                return server + "/series/" + username + "/" + password + "/" + id + "." + extension;
            }
        }
        throw new IOException("Aucun épisode lisible n’est disponible pour cette série.");
    }

    private static String normalizeServer(String input) {
        String server = input == null ? "" : input.trim();
        int api = server.indexOf("/player_api.php");
        int get = server.indexOf("/get.php");
        if (api >= 0) {
            server = server.substring(0, api);
        } else if (get >= 0) {
            server = server.substring(0, get);
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /**
     * Uses the host name as a display label, with "Playlist" when there is no host or the address
     * does not parse.
     */
    private static String hostLabel(String address) {
        try {
            String host = URI.create(address).getHost();
            return host == null || host.isEmpty() ? "Playlist" : host;
        } catch (RuntimeException ignored) {
            return "Playlist";
        }
    }

    /**
     * exp_date is Unix seconds formatted as a French date; zero or less means no expiry, and empty
     * or non-numeric text gives the neutral "not indicated" label.
     */
    private static String expiryLabel(String expirationValue) {
        try {
            long timestamp = Long.parseLong(expirationValue);
            if (timestamp <= 0) return "Sans expiration indiquée";
            return "Expire le " + new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE)
                    .format(new Date(timestamp * 1000L));
        } catch (Exception ignored) {
            return "Validité non indiquée";
        }
    }

    private static String normalizeAddress(String input) {
        String address = input == null ? "" : input.trim();
        if (!address.isEmpty() && !address.matches("(?i)^https?://.*")) {
            address = "http://" + address;
        }
        return address;
    }

    /**
     * Any parse error, missing host or non-HTTP scheme becomes the same IllegalArgumentException
     * with one user message.
     */
    private static void validateHttpUrl(String address) {
        try {
            URI uri = URI.create(address);
            String scheme = uri.getScheme();
            if (uri.getHost() == null
                    || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Veuillez saisir une adresse HTTP ou HTTPS valide.");
        }
    }

    /**
     * Returns the body of the first 2xx response, retrying with each User-Agent as loadM3u does;
     * 401 or 404 stop early, and status 885 gets its own explanatory message.
     */
    private static String request(String address) throws IOException {
        IOException lastFailure = null;
        int statusCode = -1;

        for (int attempt = 0; attempt < USER_AGENTS.length; attempt++) {
            String userAgent = USER_AGENTS[attempt];
            HttpURLConnection connection = null;
            try {
                connection = openConnection(address, userAgent);
                statusCode = connection.getResponseCode();
                // Error bodies are read too, and getErrorStream may return null, which readLimited
                // turns into "".
                String response = readLimited(statusCode >= 200 && statusCode < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                if (statusCode >= 200 && statusCode < 300) {
                    return response;
                }
                // 401/404 stop retrying; other HTTP errors try the next user agent without pausing.
                if (statusCode == 401 || statusCode == 404) {
                    break;
                }
                continue;
            } catch (IOException error) {
                lastFailure = error;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (attempt + 1 < USER_AGENTS.length) {
                pauseBeforeRetry(attempt);
            }
        }

        if (lastFailure != null && statusCode < 0) {
            throw new IOException(networkFailureMessage(lastFailure), lastFailure);
        }
        if (statusCode == 885) {
            throw new IOException("Le serveur a refusé la connexion (erreur 885). Vérifiez l’adresse et le port du serveur, puis confirmez auprès du fournisseur que le compte autorise les applications externes.");
        }
        throw new IOException("Le serveur a répondu avec l’erreur " + statusCode + ".");
    }

    /**
     * Builds a connection with an 8 s connect and 20 s read timeout; it is opened lazily by
     * getResponseCode.
     */
    private static HttpURLConnection openConnection(String address, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Language", "fr-FR,fr;q=0.9,en;q=0.7");
        connection.setRequestProperty("Connection", "keep-alive");
        return connection;
    }

    /**
     * Waits 250 ms after the first attempt and 750 ms after later ones; an interrupt ends the wait
     * early and the interrupt flag is set again.
     */
    private static void pauseBeforeRetry(int attempt) {
        long delayMs = attempt == 0 ? 250 : 750;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Maps common network exceptions to French user messages, falling back to the exception's own
     * message or a generic text.
     */
    private static String networkFailureMessage(IOException error) {
        if (error instanceof UnknownHostException) {
            return "Le nom du serveur est introuvable. Vérifiez le DNS, l'adresse du fournisseur et la connexion Internet.";
        }
        if (error instanceof SocketTimeoutException) {
            return "Le serveur met trop de temps à répondre. Réessayez ou vérifiez la qualité du réseau.";
        }
        if (error instanceof SSLException) {
            return "La connexion sécurisée TLS a échoué. Vérifiez la date de l'appareil et le certificat du serveur.";
        }
        String detail = error.getMessage();
        if (detail != null && !detail.trim().isEmpty()) {
            return "Connexion au fournisseur impossible : " + detail;
        }
        return "Connexion au fournisseur momentanément indisponible.";
    }

    /**
     * Reads the whole stream as UTF-8 in 8 KB chunks; the size check runs after each chunk, so the
     * text can exceed the limit by less than one chunk before the exception.
     */
    private static String readLimited(InputStream inputStream) throws IOException {
        if (inputStream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                builder.append(buffer, 0, count);
                if (builder.length() > MAX_RESPONSE_CHARS) {
                    throw new IllegalStateException("La réponse du serveur est trop volumineuse.");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Finds name="value" case-insensitively in a lower-cased copy but cuts the value from the
     * original line to keep its case; a missing attribute or missing closing quote gives "".
     */
    private static String attribute(String line, String name) {
        String lower = line.toLowerCase();
        String token = name.toLowerCase() + "=\"";
        int start = lower.indexOf(token);
        if (start < 0) return "";
        int valueStart = start + token.length();
        int valueEnd = line.indexOf('"', valueStart);
        if (valueEnd < 0) return "";
        return line.substring(valueStart, valueEnd).trim();
    }

    /**
     * Form-style URL encoding, so a space becomes "+"; if encoding fails the input is returned
     * unchanged.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Absolute URLs come back unchanged and relative ones are joined to the base; when parsing
     * fails the raw text is used.
     */
    private static String resolveUrl(String base, String relative) {
        try {
            return URI.create(base).resolve(relative).toString();
        } catch (RuntimeException ignored) {
            return relative;
        }
    }

    /**
     * Series keywords are checked before movie ones, so "Film - Saison 2" is a series; a URL
     * ending in a video file extension, optionally followed by a query, counts as a movie, and
     * anything else is live.
     */
    private static Channel.Type classify(String name, String group, String url) {
        String combined = ((name == null ? "" : name) + " "
                + (group == null ? "" : group) + " "
                + (url == null ? "" : url)).toLowerCase();
        if (combined.contains("/series/") || combined.contains(" série")
                || combined.contains(" series") || combined.contains("saison")
                || combined.contains("episode")) {
            return Channel.Type.SERIES;
        }
        if (combined.contains("/movie/") || combined.contains(" film")
                || combined.contains(" movie") || combined.contains("cinema")
                || combined.contains("vod") || combined.matches(".*\\.(mp4|mkv|avi|mov|m4v)(\\?.*)?$")) {
            return Channel.Type.MOVIE;
        }
        return Channel.Type.LIVE;
    }

    /**
     * Returns the URL-decoded value of the first parameter whose name matches case-insensitively,
     * or "" when absent; pairs without a name are skipped, and a value that cannot be decoded is
     * returned raw.
     */
    static String queryValue(URI uri, String name) {
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null) return "";
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            if (name.equalsIgnoreCase(pair.substring(0, equals))) {
                try {
                    return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8.name());
                } catch (Exception ignored) {
                    return pair.substring(equals + 1);
                }
            }
        }
        return "";
    }

    /**
     * Server base and credentials read from an Xtream URL by extractXtreamCredentials.
     */
    static class XtreamCreds {
        String server, username, password;
        XtreamCreds(String server, String username, String password) {
            this.server = server;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * One EPG entry; start and end may be null when the server gave no usable time.
     */
    static final class EpgProgram {
        final String title;
        final String description;
        final Date start;
        final Date end;

        EpgProgram(String title, String description, Date start, Date end) {
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Movie information shown to the user; rating is on a 10-point scale after the 5-based
     * fallback.
     */
    static final class MovieDetails {
        final String title, plot, genre, cast, director, releaseDate, duration, backdropUrl, trailer;
        final double rating;
        MovieDetails(String title, String plot, String genre, String cast, String director,
                     String releaseDate, String duration, String backdropUrl, String trailer, double rating) {
            this.title = title;
            this.plot = plot;
            this.genre = genre;
            this.cast = cast;
            this.director = director;
            this.releaseDate = releaseDate;
            this.duration = duration;
            this.backdropUrl = backdropUrl;
            this.trailer = trailer;
            this.rating = rating;
        }
    }

    /**
     * Series information; when built from the API, seasons is sorted by number and never empty.
     */
    static final class SeriesDetails {
        final String title, plot, genre, cast, releaseDate, backdropUrl;
        final double rating;
        final List<SeriesSeason> seasons;
        SeriesDetails(String title, String plot, String genre, String cast, String releaseDate,
                      String backdropUrl, double rating, List<SeriesSeason> seasons) {
            this.title = title;
            this.plot = plot;
            this.genre = genre;
            this.cast = cast;
            this.releaseDate = releaseDate;
            this.backdropUrl = backdropUrl;
            this.rating = rating;
            this.seasons = seasons;
        }
    }

    /**
     * A season's number, display label and its episodes, sorted by number.
     */
    static final class SeriesSeason {
        final int number;
        final String name;
        final List<SeriesEpisode> episodes;
        SeriesSeason(int number, String name, List<SeriesEpisode> episodes) {
            this.number = number;
            this.name = name;
            this.episodes = episodes;
        }
    }

    /**
     * One playable episode; streamUrl is the direct series file URL, or the channel's own stream
     * for non-series input.
     */
    static final class SeriesEpisode {
        final int number;
        final String title, plot, duration, imageUrl, streamUrl;
        SeriesEpisode(int number, String title, String plot, String duration,
                      String imageUrl, String streamUrl) {
            this.number = number;
            this.title = title;
            this.plot = plot;
            this.duration = duration;
            this.imageUrl = imageUrl;
            this.streamUrl = streamUrl;
        }
    }
}
