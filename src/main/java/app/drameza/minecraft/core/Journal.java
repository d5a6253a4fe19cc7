/*
 * Keeps purchases durable as one JSON line per change in a single file. open must run first: it
 * reads the file, keeps the last valid line per payment id, then rewrites the file with just those
 * records, which also opens the channel that append needs. Callers then append each changed record
 * and call compactIfLarge, which rewrites the file once the line count outgrows the purchase
 * count. The line counter and the channel are shared by append and rewrite, and every public
 * method synchronizes on the instance.
 */
package app.drameza.minecraft.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchase record as an append-only JSON-lines file.
 *
 * <p>Every change appends one line ({@code write} + {@code fsync} on a held channel). A
 * purchase is its <b>latest</b> record: on load the file collapses to the last line per
 * {@code payment_id}. Compaction rewrites the file holding only the current state of each
 * purchase and atomically replaces it with a temp -> {@code fsync} -> rename step. The WAL
 * rule still holds: the whole line is {@code fsync}ed before anything acts on it. A crash
 * mid-append leaves a torn <b>last</b> line; load drops that one (it was never acknowledged),
 * any torn line with complete content after it means corruption and refuses to start.
 */
public final class Journal implements AutoCloseable {
    /** The journal is damaged: a line with complete content after it is not a purchase. */
    public static final class CorruptJournalException extends IOException {
        public CorruptJournalException(String message) { super(message); }
    }

    /**
     * Field names are written in snake case, so paymentId is stored as payment_id; with HTML
     * escaping off, characters such as '<' or '=' stay literal in the JSON.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();

    private final Path file;
    private final Path tmp;
    private FileChannel channel;
    /**
     * Lines in the file since the last rewrite; rewrite sets it to the record count and each
     * append adds one.
     */
    private int lines;
    private boolean droppedTornLine;

    public Journal(Path file) {
        this.file = file;
        this.tmp = file.resolveSibling(file.getFileName() + ".tmp");
    }

    /** Open and return every purchase in it. */
    public synchronized Map<String, Purchase> open() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        // A leftover temp file comes from a rewrite cut short before its rename, so the live file
        // is still whole and the temp can be discarded.
        Files.deleteIfExists(tmp);
        Map<String, Purchase> purchases = new LinkedHashMap<>();
        if (Files.exists(file)) {
            // Decoded leniently: a torn last line may end inside a multi-byte character, and it is
            // then dropped below like any other torn line instead of failing the whole read.
            List<String> all = new String(Files.readAllBytes(file),
                    StandardCharsets.UTF_8).lines().toList();
            for (int i = 0; i < all.size(); i++) {
                String line = all.get(i).trim();
                if (line.isEmpty()) {
                    continue;
                }
                Purchase p = parse(line);
                if (p == null) {
                    // A crash mid-write tears at most the final line, and the torn line is the
                    // one being appended, which was never acknowledged and is never acted on,
                    // any line with text after it does not look like that, and starting on a
                    // bad journal is how payments get lost or paid out twice.
                    if (!isLastContent(all, i)) {
                        throw new CorruptJournalException(file + " line " + (i + 1) + " is not a purchase; "
                                + "fix or restore the file (nothing is delivered until then)");
                    }
                    droppedTornLine = true;
                    continue;
                }
                // A later line replaces an earlier one for the same id, while the map keeps the
                // position where that id first appeared.
                purchases.put(p.paymentId, p);
            }
        }
        // Collapsing duplicates away: write the clean file.
        rewrite(purchases.values());
        return purchases;
    }

    /** True when the load dropped a torn last line, for the operator to see. */
    public synchronized boolean droppedTornLine() { return droppedTornLine; }

    public synchronized void append(Purchase p) throws IOException {
        if (channel == null) {
            throw new IOException("journal is closed");
        }
        // One record plus a newline per line. The loop covers partial channel writes, and force
        // makes the content durable before the method returns.
        byte[] line = (GSON.toJson(p) + "\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.wrap(line);
        while (buf.hasRemaining()) {
            channel.write(buf);
        }
        channel.force(false);
        lines++;
    }

    /**
     * Rewrite the journal as just {@code current} when it holds more than four times as many
     * lines as purchases, and more than 1000.
     */
    public synchronized void compactIfLarge(Collection<Purchase> current) throws IOException {
        // With 200 purchases the limit is max(1000, 800) = 1000 lines; with 500 purchases it is
        // 2000.
        if (lines > Math.max(1000, current.size() * 4)) {
            rewrite(current);
        }
    }

    /** Replace the whole file atomically with exactly {@code purchases}. */
    private void rewrite(Collection<Purchase> purchases) throws IOException {
        // The append channel is dropped first. If anything below throws, channel stays null and
        // append refuses with "journal is closed" until a later rewrite succeeds.
        if (channel != null) channel.close();
        channel = null;
        try (FileChannel out = FileChannel.open(tmp,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            StringBuilder sb = new StringBuilder();
            for (Purchase p : purchases) {
                sb.append(GSON.toJson(p)).append('\n');
            }
            ByteBuffer buf = ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8));
            while (buf.hasRemaining()) out.write(buf);
            // The temp content is on disk before the rename, so the renamed file never holds half
            // a write.
            out.force(true);
        }
        try {
            Files.move(tmp, file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the filesystem refuses an atomic rename, a plain replacing move is used
            // instead.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        forceDirectory();
        // After a rewrite the file holds exactly one line per purchase.
        lines = purchases.size();
        channel = FileChannel.open(file,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);
    }

    /**
     * Durably record the rename in the directory entry. Without this a power cut can forget
     * the rename ever happened. Best effort: skipped where the directory cannot be synced.
     */
    private void forceDirectory() {
        try (FileChannel dir = FileChannel
                .open(file.toAbsolutePath().getParent(), StandardOpenOption.READ)) {
            dir.force(true);
        } catch (IOException | UnsupportedOperationException ignored) {
            // Platform or filesystem cannot sync a directory, the rename itself stands.
        }
    }

    /** Every valid record in {@code file}, in file order. */
    static List<Purchase> readAll(Path file) throws IOException {
        List<Purchase> out = new ArrayList<>();
        for (String line : new String(Files.readAllBytes(file),
                StandardCharsets.UTF_8).lines().toList()) {
            // Unlike open, this skips any line that is not a valid purchase, wherever it sits.
            Purchase p = line.isBlank() ? null : parse(line);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public synchronized void close() throws IOException {
        if (channel != null) channel.close();
        channel = null;
    }

    /** Null when {@code line} is not a purchase record. */
    private static Purchase parse(String line) {
        try {
            Purchase p = GSON.fromJson(line, Purchase.class);
            // A line counts only when it parses to an object that passes the Purchase's valid
            // check; a parse error also gives null.
            return p != null && p.valid() ? p : null;
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Only blank lines after {@code index}; then it is a torn tail, not corruption. */
    private static boolean isLastContent(List<String> all, int index) {
        // Blank or whitespace-only lines after the failed line do not count as content.
        for (int j = index + 1; j < all.size(); j++) {
            if (!all.get(j).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
