package com.zenmerix.app;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/** An XMLTV guide reduced to what the player shows: each channel's programmes by time. */
final class Epg {

    /** One programme; times in epoch milliseconds, stop exclusive. */
    static final class Programme {
        final long start;
        long stop;
        final String title;

        Programme(long start, long stop, String title) {
            this.start = start;
            this.stop = stop;
            this.title = title;
        }
    }

    private final Map<String, List<Programme>> channels = new HashMap<>();

    /** Fetches and parses the guide at url, sending userAgent (null keeps the default). */
    static Epg load(String url, String userAgent) throws IOException, XmlPullParserException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("Accept-Encoding", "gzip");
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536)) {
            // Guides come gzipped as a transfer encoding and as plain .xml.gz files alike, so the
            // gzip magic at the start of the body decides rather than the headers.
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            return parse(gzip ? new GZIPInputStream(in, 65536) : in);
        }
    }

    /** Reads the programme elements of an XMLTV document; other elements are skipped. */
    static Epg parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Epg epg = new Epg();
        String channel = null;
        long start = -1;
        long stop = -1;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG) continue;
            if ("programme".equals(p.getName())) {
                channel = p.getAttributeValue(null, "channel");
                start = time(p.getAttributeValue(null, "start"), format);
                stop = time(p.getAttributeValue(null, "stop"), format);
            } else if ("title".equals(p.getName()) && channel != null && start >= 0) {
                List<Programme> list = epg.channels.get(channel);
                if (list == null) epg.channels.put(channel, list = new ArrayList<>());
                list.add(new Programme(start, stop, p.nextText().trim()));
                // Only the first title counts; the others are translations of it.
                channel = null;
            }
        }
        for (List<Programme> list : epg.channels.values()) {
            list.sort((a, b) -> Long.compare(a.start, b.start));
            // The stop attribute is optional in XMLTV: such a programme lasts until the next one.
            for (int i = 0; i < list.size(); i++) {
                Programme pr = list.get(i);
                if (pr.stop <= pr.start) pr.stop = i + 1 < list.size() ? list.get(i + 1).start : -1;
            }
        }
        return epg;
    }

    /**
     * An XMLTV time ("yyyyMMddHHmmss +hhmm", trailing fields and the offset optional, an absent
     * offset meaning UTC) in epoch ms, or -1 when absent or unreadable.
     */
    static long time(String value, SimpleDateFormat format) {
        if (value == null) return -1;
        String s = value.trim();
        int digits = 0;
        while (digits < s.length() && Character.isDigit(s.charAt(digits))) digits++;
        if (digits < 8 || digits > 14) return -1;
        String zone = s.substring(digits).trim();
        try {
            return format.parse((s.substring(0, digits) + "000000").substring(0, 14)
                    + (zone.isEmpty() ? "+0000" : zone)).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** The programme of channel running at time ms (start inclusive, stop exclusive), or null. */
    Programme now(String channel, long ms) {
        List<Programme> list = channel == null ? null : channels.get(channel);
        if (list == null) return null;
        for (Programme pr : list) {
            if (pr.start > ms) break;
            if (ms < pr.stop) return pr;
        }
        return null;
    }
}
