/*
 * Downloads XMLTV guide data over HTTP, gunzipping it when needed, and parses it into per-channel
 * programme lists plus a map from normalized display names to channel ids. The result is cached in
 * a static map keyed by the trimmed URL and reused until it expires four hours after parsing. The
 * three entry points are synchronized on the class, so the shared HashMap cache is touched by only
 * one thread at a time. Download or parse failures come back as an empty list or -1, never as
 * exceptions.
 */
package com.zenriro.tv;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

final class XmlTvRepository {
    /**
     * Four hours, which is 14,400,000 ms, counted from the end of parsing.
     */
    private static final long SOURCE_CACHE_MS = 4L * 60L * 60L * 1000L;
    /**
     * Caps how many programme elements parsing processes. Programmes that fall outside the time
     * window also count, so very large feeds stop early.
     */
    private static final int MAX_PROGRAMS = 250_000;
    private static final Map<String, SourceData> CACHE = new HashMap<>();

    private XmlTvRepository() {
    }

    static synchronized List<PlaylistRepository.EpgProgram> fetch(Channel channel) {
        return fetch(channel, channel == null ? "" : channel.epgUrl);
    }

    static synchronized List<PlaylistRepository.EpgProgram> fetch(Channel channel, String epgUrl) {
        if (channel == null || epgUrl == null || epgUrl.trim().isEmpty()) return Collections.emptyList();
        String key = epgUrl.trim();
        SourceData data = CACHE.get(key);
        // An expired entry is reloaded. If that reload fails, the stale entry stays in the cache
        // and this call returns an empty list.
        if (data == null || data.expiresAt <= System.currentTimeMillis()) {
            try {
                data = load(key);
                CACHE.put(key, data);
            } catch (Exception ignored) {
                return Collections.emptyList();
            }
        }
        // An explicit epgId takes priority. Otherwise the channel name is normalized the same way
        // as display names so that the alias lookup can match.
        String epgId = channel.epgId.isEmpty() ? data.aliases.get(normalize(channel.name)) : channel.epgId;
        if (epgId == null || epgId.isEmpty()) return Collections.emptyList();
        List<PlaylistRepository.EpgProgram> programs = data.programs.get(epgId);
        // Returns the cached list itself, so callers share it with every later fetch for that
        // source.
        return programs == null ? Collections.emptyList() : programs;
    }

    /**
     * Always downloads again, even if the cached entry is fresh, and replaces it. A null URL
     * throws inside the try and yields -1.
     */
    static synchronized int testSource(String epgUrl) {
        try {
            SourceData data = load(epgUrl.trim());
            CACHE.put(epgUrl.trim(), data);
            int count = 0;
            for (List<PlaylistRepository.EpgProgram> programs : data.programs.values()) count += programs.size();
            return count;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Unlike testSource, reuses a fresh cached entry and downloads only when the entry is missing
     * or expired. Returns the total number of programmes across all channels.
     */
    static synchronized int prepareSource(String epgUrl) {
        try {
            String key = epgUrl == null ? "" : epgUrl.trim();
            if (key.isEmpty()) return -1;
            SourceData data = CACHE.get(key);
            if (data == null || data.expiresAt <= System.currentTimeMillis()) {
                data = load(key);
                CACHE.put(key, data);
            }
            int count = 0;
            for (List<PlaylistRepository.EpgProgram> programs : data.programs.values()) count += programs.size();
            return count;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static SourceData load(String epgUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(epgUrl).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(35_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "ALCODE-Player/2.4.1");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
            BufferedInputStream raw = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
            // Marking before peeking at two bytes lets reset hand the complete body, magic bytes
            // included, to the decoder or parser.
            raw.mark(2);
            int first = raw.read();
            int second = raw.read();
            raw.reset();
            // Decompress when the body starts with the gzip magic bytes, is declared gzip, or the URL ends in .gz
            try (InputStream input = first == 0x1f && second == 0x8b
                    || "gzip".equalsIgnoreCase(connection.getContentEncoding())
                    || epgUrl.toLowerCase(Locale.ROOT).endsWith(".gz")
                    ? new GZIPInputStream(raw, 64 * 1024) : raw) {
                return parse(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static SourceData parse(InputStream input) throws Exception {
        Map<String, List<PlaylistRepository.EpgProgram>> programs = new HashMap<>();
        Map<String, String> aliases = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, null);
        long now = System.currentTimeMillis();
        // Keeps programmes that overlap the span from six hours ago to thirty hours ahead.
        long trimBefore = now - 6L * 60L * 60L * 1000L;
        long trimAfter = now + 30L * 60L * 60L * 1000L;
        int event = parser.getEventType(), count = 0;
        String channelId = "", programChannel = "", title = "", description = "";
        Date start = null, stop = null;
        while (event != XmlPullParser.END_DOCUMENT && count < MAX_PROGRAMS) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // channelId remains set until the matching end tag, so nested display-name
                // elements are attributed to this channel.
                if ("channel".equals(tag)) channelId = value(parser.getAttributeValue(null, "id"));
                else if ("display-name".equals(tag) && !channelId.isEmpty()) aliases.put(normalize(parser.nextText()), channelId);
                else if ("programme".equals(tag)) {
                    // Per-programme state is reset here, so a programme without a title or desc
                    // never inherits text from the previous one.
                    programChannel = value(parser.getAttributeValue(null, "channel"));
                    start = parseDate(parser.getAttributeValue(null, "start"));
                    stop = parseDate(parser.getAttributeValue(null, "stop"));
                    title = ""; description = "";
                } else if ("title".equals(tag) && !programChannel.isEmpty()) title = value(parser.nextText());
                else if ("desc".equals(tag) && !programChannel.isEmpty()) description = value(parser.nextText());
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("channel".equals(tag)) channelId = "";
                else if ("programme".equals(tag) && !programChannel.isEmpty()) {
                    // A missing start counts as now and a missing stop as the start. For example,
                    // a programme that stopped seven hours ago gives itemStop < trimBefore and is
                    // dropped.
                    long itemStart = start == null ? now : start.getTime();
                    long itemStop = stop == null ? itemStart : stop.getTime();
                    if (itemStop >= trimBefore && itemStart <= trimAfter) {
                        programs.computeIfAbsent(programChannel, ignored -> new ArrayList<>())
                                .add(new PlaylistRepository.EpgProgram(title, description, start, stop));
                    }
                    // Clearing programChannel stops title and desc elements outside a programme
                    // from being captured.
                    count++; programChannel = "";
                }
            }
            event = parser.next();
        }
        input.close();
        for (List<PlaylistRepository.EpgProgram> list : programs.values()) {
            // Orders each channel's programmes by start time, with null starts last.
            list.sort((a, b) -> a.start == null ? (b.start == null ? 0 : 1) : (b.start == null ? -1 : a.start.compareTo(b.start)));
        }
        return new SourceData(programs, aliases, System.currentTimeMillis() + SOURCE_CACHE_MS);
    }

    private static Date parseDate(String raw) {
        if (raw == null) return null;
        String value = raw.trim().replaceAll("\\s+", " ");
        // Formats are tried in order and the first successful parse wins. If none succeeds, the
        // result is null, which the caller treats as now or as the start time.
        String[] formats = {"yyyyMMddHHmmss Z", "yyyyMMddHHmmss", "yyyyMMddHHmm Z"};
        for (String format : formats) {
            try { return new SimpleDateFormat(format, Locale.US).parse(value); }
            catch (Exception ignored) { }
        }
        return null;
    }

    private static String normalize(String value) {
        // Strips accents by decomposing characters and removing combining marks, lowercases, and
        // collapses runs of non-alphanumerics into single spaces. For example, "Canal+ HD" becomes
        // "canal hd".
        return Normalizer.normalize(value(value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String value(String value) { return value == null ? "" : value.trim(); }

    /**
     * One parsed source: programmes keyed by channel id, aliases keyed by normalized name, and an
     * absolute expiry time in ms.
     */
    private static final class SourceData {
        final Map<String, List<PlaylistRepository.EpgProgram>> programs;
        final Map<String, String> aliases;
        final long expiresAt;

        SourceData(Map<String, List<PlaylistRepository.EpgProgram>> programs,
                   Map<String, String> aliases, long expiresAt) {
            this.programs = programs;
            this.aliases = aliases;
            this.expiresAt = expiresAt;
        }
    }
}
