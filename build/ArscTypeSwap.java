// Build step (run by pom.xml as `java build/ArscTypeSwap.java ...`): aapt 1 always gives `attr` the type id 0x01,
// while the given R.java has anim at 0x7f01 (public.xml pins anim at 0x7f03). This swaps the type ids 0x01 and 0x03
// of package 0x7f everywhere: in resources.arsc (spec and type chunks, type-name string order, references, attribute
// values, bag keys and parents), in every compiled XML of the package (resource map, attribute values) and in the
// generated library R classes (the app's own R class is left out: the given R.java is the one).
// Args: inApk outApk inGenDir outGenDir skippedRJava
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class ArscTypeSwap
{
    /**
     * Only these two type ids inside package 0x7f are swapped; ids of any other package never
     * change.
     */
    static final int ATTR = 0x01, ANIM = 0x03, PKG = 0x7f;

    public static void main(String[] args) throws Exception
    {
        Path in = Path.of(args[0]), out = Path.of(args[1]), inGen = Path.of(args[2]), outGen = Path.of(args[3]);
        // The APK is rewritten when it is missing or not newer than the input. The R classes are
        // processed on every run.
        if (!Files.exists(out) || Files.getLastModifiedTime(in).compareTo(Files.getLastModifiedTime(out)) >= 0)
        {
            apk(in, out);
        }
        swapRClasses(inGen, outGen, args[4]);
    }

    static int swapType(int t)
    {
        // Maps 0x01 to 0x03 and 0x03 to 0x01, and returns every other type id unchanged.
        return t == ATTR ? ANIM : t == ANIM ? ATTR : t;
    }

    static int swapId(int id)
    {
        if (id >>> 24 != PKG) return id;
        // Keeps the package and entry bits and swaps only the type byte, so 0x7f010005 becomes
        // 0x7f030005. 0x7f020005, and any id whose top byte is not 0x7f, come back unchanged.
        return (id & 0xff00ffff) | (swapType((id >> 16) & 0xff) << 16);
    }

    static void swapInt(ByteBuffer b, int pos)
    {
        b.putInt(pos, swapId(b.getInt(pos)));
    }

    // Res_value: size u16, res0 u8, dataType u8, data u32; reference, attribute and their dynamic forms hold an id
    static void swapValue(ByteBuffer b, int pos)
    {
        int type = b.get(pos + 3) & 0xff;
        // Other data types, such as strings or integers, hold no id and are left unchanged.
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) swapInt(b, pos + 4);
    }

    static int u16(ByteBuffer b, int pos)
    {
        return b.getShort(pos) & 0xffff;
    }

    static void apk(Path in, Path out) throws IOException
    {
        // The temporary file goes in the output's directory so the final move can be atomic.
        Path tmp = Files.createTempFile(out.toAbsolutePath().getParent(), "resources", ".tmp");
        try (ZipFile zip = new ZipFile(in.toFile());
             ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp))))
        {
            for (ZipEntry e : java.util.Collections.list(zip.entries()))
            {
                byte[] data = zip.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Any other entry starting with chunk type 0x0003 and an 8-byte header is treated
                // as compiled XML; everything else is copied byte for byte.
                if (e.getName().equals("resources.arsc")) arsc(b);
                else if (data.length > 8 && u16(b, 0) == 0x0003 && u16(b, 2) == 8) xml(b);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // A stored entry needs its size, compressed size and CRC before putNextEntry; for
                // deflated entries ZipOutputStream computes them itself.
                if (e.getMethod() == ZipEntry.STORED)
                {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zout.putNextEntry(n);
                zout.write(data);
                zout.closeEntry();
            }
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void arsc(ByteBuffer b)
    {
        int end = b.getInt(4);
        // Walks the top-level chunks, each with its type at 0, header size at 2 and chunk size at
        // 4. Only package chunks (0x0200) are changed.
        for (int p = u16(b, 2); p < end; p += b.getInt(p + 4))
        {
            if (u16(b, p) == 0x0200) pkg(b, p);
        }
    }

    // ResTable_package: header(8), id u32, name u16[128], typeStrings u32 (at 268), ...
    static void pkg(ByteBuffer b, int start)
    {
        if (b.getInt(start + 8) != PKG) return;
        // Start of the type-name string pool; its header size locates the string offset array that
        // follows.
        int strings = start + b.getInt(start + 268);
        int offsets = strings + u16(b, strings + 2);
        // Type id n has its name at index n-1, so exchanging offset entries 0 and 2 makes the
        // names follow the swapped ids.
        int a = b.getInt(offsets + 4 * (ATTR - 1));
        b.putInt(offsets + 4 * (ATTR - 1), b.getInt(offsets + 4 * (ANIM - 1)));
        b.putInt(offsets + 4 * (ANIM - 1), a);
        int end = start + b.getInt(start + 4);
        for (int p = start + u16(b, start + 2); p < end; p += b.getInt(p + 4))
        {
            int type = u16(b, p);
            // Type spec (0x0202) and type (0x0201) chunks keep the type id at byte 8; only type
            // chunks also have entries to rewrite.
            if (type == 0x0202 || type == 0x0201) b.put(p + 8, (byte) swapType(b.get(p + 8) & 0xff));
            if (type == 0x0201) typeChunk(b, p);
        }
    }

    // ResTable_type: header(8), id u8, flags u8, reserved u16, entryCount u32, entriesStart u32, config; u32 offsets
    static void typeChunk(ByteBuffer b, int p)
    {
        // Only dense tables with 32-bit offsets are parsed; any other layout stops the build with
        // an exception.
        if ((b.get(p + 9) & 0x03) != 0) throw new IllegalStateException("sparse or 16-bit entry offsets are not handled");
        int count = b.getInt(p + 12), entries = p + b.getInt(p + 16), offsets = p + u16(b, p + 2);
        for (int i = 0; i < count; i++)
        {
            int off = b.getInt(offsets + 4 * i);
            // An offset of -1 marks an entry that is absent in this configuration.
            if (off == -1) continue;
            int e = entries + off, size = u16(b, e), flags = u16(b, e + 2);
            // Without the complex flag, a single Res_value follows the entry header, which is size
            // bytes long.
            if ((flags & 0x0001) == 0)
            {
                swapValue(b, e + size);
                continue;
            }
            // ResTable_map_entry: parent u32 at 8, count u32 at 12; then maps: name u32 + Res_value
            swapInt(b, e + 8);
            // The parent style's id has just been swapped; a zero parent stays zero because its
            // top byte is not 0x7f.
            int n = b.getInt(e + 12);
            // Each map is 12 bytes: the attribute id it sets, followed by an 8-byte Res_value.
            for (int j = 0, m = e + size; j < n; j++, m += 12)
            {
                swapInt(b, m);
                swapValue(b, m + 4);
            }
        }
    }

    static void xml(ByteBuffer b)
    {
        int end = b.getInt(4);
        for (int p = u16(b, 2); p < end; p += b.getInt(p + 4))
        {
            int type = u16(b, p), ext = p + u16(b, p + 2);
            if (type == 0x0180)
            {
                // The resource map is an array of attribute ids after the header, and each one is
                // swapped.
                for (int q = ext; q < p + b.getInt(p + 4); q += 4) swapInt(b, q);
            }
            else if (type == 0x0102)
            {
                // ResXMLTree_attrExt: ns, name, attributeStart u16, attributeSize u16, attributeCount u16, ...
                int attrs = ext + u16(b, ext + 8), size = u16(b, ext + 10), count = u16(b, ext + 12);
                // Each attribute's typed value lies 12 bytes in, after its namespace, name and raw
                // value.
                for (int i = 0; i < count; i++) swapValue(b, attrs + i * size + 12);
            }
            else if (type == 0x0104)
            {
                // A CDATA extension holds a 4-byte string reference followed by its typed value.
                swapValue(b, ext + 4);
            }
        }
    }

    /**
     * Matches ids written as 0x7f01 or 0x7f03 followed by exactly four hex digits; the word
     * boundary stops a longer hex literal from matching.
     */
    static final Pattern ID = Pattern.compile("0x7f0([13])([0-9a-fA-F]{4})\\b");

    static void swapRClasses(Path in, Path out, String skipped) throws IOException
    {
        try (Stream<Path> s = Files.walk(in))
        {
            for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".java"))::iterator)
            {
                Path rel = in.relativize(f);
                // The skipped path is compared relative to inGen with forward slashes, for example
                // a/b/R.java.
                if (rel.toString().replace('\\', '/').equals(skipped)) continue;
                String src = Files.readString(f, StandardCharsets.UTF_8);
                // For example, 0x7f010004 becomes 0x7f030004 and 0x7f03000a becomes 0x7f01000a,
                // matching swapId.
                String swapped = ID.matcher(src).replaceAll(m -> "0x7f0" + (m.group(1).equals("1") ? "3" : "1") + m.group(2));
                Path target = out.resolve(rel);
                // A target with the same content is not rewritten, so its modification time stays
                // as it was.
                if (Files.exists(target) && Files.readString(target, StandardCharsets.UTF_8).equals(swapped)) continue;
                Files.createDirectories(target.getParent());
                Files.writeString(target, swapped, StandardCharsets.UTF_8);
            }
        }
    }
}
