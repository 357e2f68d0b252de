/*
 * Part of the server stand-in (see Server): a lesson's practice package, the zip that the lesson
 * screen downloads and unpacks before practice (one index.html that talks to the app's "training"
 * bridge: it shows the slice, follows the volume and the notes the app detects, and reports the
 * practice time when it ends). The envelope writes answers as UTF-8 text, so the zip is built with
 * every byte below 0x80: the page keeps to ASCII (other characters as HTML entities), entries are
 * stored, and the page is padded until its CRC, sizes and offsets all fit.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

class TrainingPackage {
    private final byte[] bytes;

    private TrainingPackage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The package of a lesson. */
    static byte[] of(JsonObject album) {
        String page = ascii(page(album));
        for (int pad = 0; ; pad++) {
            byte[] html = (page + repeat(pad)).getBytes(StandardCharsets.US_ASCII);
            byte[] zip = zip("index.html", html);
            if (allBelow0x80(zip)) {
                return zip;
            }
        }
    }

    static TrainingPackage answer(JsonObject album) {
        return new TrainingPackage(of(album));
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static String page(JsonObject album) {
        StringBuilder slices = new StringBuilder();
        if (album.has("slices")) {
            for (JsonElement slice : album.getAsJsonArray("slices")) {
                slices.append("<li>").append(slice.getAsJsonObject().get("title").getAsString()).append("</li>");
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>练习</title></head><body>\n"
                + "<h3>" + album.get("title").getAsString() + "</h3><ol>" + slices + "</ol>\n"
                + "<p id=\"slice\"></p><div id=\"volume\" style=\"height:6px;background:#e64340;width:0\"></div><p id=\"note\"></p>\n"
                + "<button onclick=\"finish()\">完成练习</button> <button onclick=\"pausePlay()\">退出</button>\n"
                + "<script>\n"
                + "var start = Date.now();\n"
                + "var slices = JSON.parse(training.getJsonData() || '[]');\n"
                + "var index = training.getIndex();\n"
                + "function seconds() { return (Date.now() - start) / 1000; }\n"
                + "function show() { document.getElementById('slice').innerHTML = slices[index] ? slices[index].title : ''; }\n"
                + "function onVolumeUpdate(v) { document.getElementById('volume').style.width = v + '%'; }\n"
                + "function onNoteDetected(t, name, midi, ringIn) { document.getElementById('note').innerHTML = name; }\n"
                + "function resumeWithIndex(i) { index = i; show(); }\n"
                + "function pausePlay() { training.onCloseWithTime(seconds()); }\n"
                + "function finish() { training.turnToResultPublish(seconds()); }\n"
                + "show();\n"
                + "</script></body></html>\n";
    }

    /** Characters beyond ASCII as HTML entities. */
    private static String ascii(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(c -> out.append(c < 0x80 ? String.valueOf((char) c) : "&#" + c + ";"));
        return out.toString();
    }

    private static String repeat(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(' ');
        }
        return out.toString();
    }

    private static boolean allBelow0x80(byte[] data) {
        for (byte b : data) {
            if ((b & 0xff) >= 0x80) {
                return false;
            }
        }
        return true;
    }

    /** A zip of one stored entry. */
    private static byte[] zip(String name, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int local = 0;
        int32(out, 0x04034b50);
        int16(out, 10);
        int16(out, 0);
        int16(out, 0);
        int16(out, 0);
        int16(out, 0x21);
        int32(out, (int) crc.getValue());
        int32(out, data.length);
        int32(out, data.length);
        int16(out, nameBytes.length);
        int16(out, 0);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(data, 0, data.length);
        int central = out.size();
        int32(out, 0x02014b50);
        int16(out, 10);
        int16(out, 10);
        int16(out, 0);
        int16(out, 0);
        int16(out, 0);
        int16(out, 0x21);
        int32(out, (int) crc.getValue());
        int32(out, data.length);
        int32(out, data.length);
        int16(out, nameBytes.length);
        int16(out, 0);
        int16(out, 0);
        int16(out, 0);
        int16(out, 0);
        int32(out, 0);
        int32(out, local);
        out.write(nameBytes, 0, nameBytes.length);
        int centralSize = out.size() - central;
        int32(out, 0x06054b50);
        int16(out, 0);
        int16(out, 0);
        int16(out, 1);
        int16(out, 1);
        int32(out, centralSize);
        int32(out, central);
        int16(out, 0);
        return out.toByteArray();
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value & 0xffff);
        int16(out, (value >> 16) & 0xffff);
    }
}
