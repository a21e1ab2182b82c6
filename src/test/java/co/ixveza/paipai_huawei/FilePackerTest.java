/*
 * Checks FilePacker against model folders built in a temporary folder. Each file holds its own
 * name plus a tag, so any swapped or stale entry shows, and head_offset holds six little-endian
 * doubles. The tests pack these folders, unpack them into fresh folders and compare bytes, and
 * read back the stored sex, source and hair number. They also build 3D files directly through the
 * image-processing session, to feed the unpacker path-like names and a truncated offset file.
 */
package co.ixveza.paipai_huawei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.huawei.servicehost.IImageProcessSession;
import com.huawei.servicehost.ImageProcessManager;
import com.huawei.servicehost.d3d.IImage3D;
import com.huawei.servicehost.d3d.IMtlFile;
import com.huawei.servicehost.d3d.IObjFile;
import com.huawei.servicehost.d3d.ISegment3D;
import com.huawei.servicehost.d3d.ISegmentData;
import com.huawei.servicehost.d3d.ITextureJpeg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePackerTest {
    /**
     * Each pair is a segment folder and the base name of the files inside it.
     */
    private static final String[][] SEGMENTS = {{"seg3DHead", "head"}, {"segQyHead", "qyHead"},
            {"segQyHair", "qyHair"}, {"seg3DBody", "body"}};
    private static final List<String> FILES = new ArrayList<>(Arrays.asList("front.jpg", "character", "head_offset"));

    static {
        // Four files per segment: 3 fixed names plus 4 times 4 gives 19 names, such as
        // "seg3DBody/body_b.jpg".
        for (String[] segment : SEGMENTS)
            for (String file : new String[]{".obj", ".mtl", "_a.jpg", "_b.jpg"})
                FILES.add(segment[0] + "/" + segment[1] + file);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startGame() {
        Phone.launch(null);
    }

    /**
     * Each value takes 8 bytes, low byte first, so six values give 48 bytes; unpacking turns them
     * back into the text checked in head_offset.txt.
     */
    private static byte[] doubles(double... values) {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values)
            bytes.putDouble(value);
        return bytes.array();
    }

    /** A model folder as the phone's 3D camera leaves it; each file holds its path and the tag. */
    private File model(String tag) throws IOException {
        File dir = folder.newFolder(tag);
        for (String file : FILES)
            Phone.write(new File(dir, file), (file + tag).getBytes());
        // Replaces the tagged text written just above, because head_offset must hold numbers for
        // the offset conversion.
        Phone.write(new File(dir, "head_offset"), doubles(1.5, 2.5, 3.5, 4.5, 5.5, 6.5));
        return dir;
    }

    private static byte[] read(File dir, String file) throws IOException {
        return Files.readAllBytes(new File(dir, file).toPath());
    }

    private String packed(File model, int sex, int source) {
        // The packed file sits in the temporary root, outside the model folder that is being
        // packed.
        String file = new File(folder.getRoot(), model.getName() + ".d3d").getPath();
        FilePacker.packAll(model.getPath(), sex, source, file);
        return file;
    }

    @Test
    public void packAllThenUnpackAllGivesEveryFileBack() throws Exception {
        File model = model("v1");
        File out = folder.newFolder("out");

        // unpackAll returns 1 on success; all 19 files must come back byte for byte, and the six
        // offsets also become two lines of three values.
        assertEquals(1, FilePacker.unpackAll(packed(model, 1, 2), out.getPath()));
        for (String file : FILES)
            assertArrayEquals(file, read(model, file), read(out, file));
        assertEquals("1.5 2.5 3.5\n4.5 5.5 6.5\n", new String(read(out, "head_offset.txt")));
    }

    @Test
    public void packReplacesBodyAndCharacterAndKeepsTheRest() throws Exception {
        File model = model("v1");
        String file = packed(model, 0, 1);
        File update = folder.newFolder("update");
        for (String name : new String[]{"seg3DBody/body.obj", "seg3DBody/body.mtl", "character"})
            Phone.write(new File(update, name), (name + "v2").getBytes());
        File out = folder.newFolder("out");

        // Packing a folder that holds only body.obj, body.mtl and character into an existing file
        // replaces those entries and the source. The other segments stay as they were.
        FilePacker.pack(update.getPath(), 1, 3, file);
        assertEquals(1, FilePacker.unpack(file, out.getPath()));
        assertEquals(3, FilePacker.getSource(file));
        assertArrayEquals(read(update, "seg3DBody/body.obj"), read(out, "seg3DBody/body.obj"));
        assertArrayEquals(read(update, "character"), read(out, "character"));
        assertArrayEquals(read(model, "seg3DHead/head.obj"), read(out, "seg3DHead/head.obj"));
        assertArrayEquals(read(model, "segQyHair/qyHair.obj"), read(out, "segQyHair/qyHair.obj"));
        // The filter keeps names ending in .jpg, so an empty list means the body folder was
        // rebuilt without either of its old textures.
        assertEquals(Collections.emptyList(), Arrays.asList(new File(out, "seg3DBody").list((d, n) -> n.endsWith(".jpg"))));
    }

    @Test
    public void unpackOfAMissingFileGivesMinusOneAndWritesNothing() throws Exception {
        File out = folder.newFolder("out");
        assertEquals(-1, FilePacker.unpack(new File(folder.getRoot(), "none.d3d").getPath(), out.getPath()));
        assertEquals(0, out.list().length);
    }

    /**
     * Builds one segment through the image-processing session, with the given name and attribute,
     * an obj file, an mtl always named "m.mtl" and one JPEG texture. This lets tests choose every
     * name the unpacker will see.
     */
    private static ISegment3D segment(IImageProcessSession session, String name, int attribute,
            String objName, String textureName) throws RemoteException {
        ISegment3D segment = ISegment3D.Stub.asInterface(session.createIPObject("segment3d"));
        segment.setName(name);
        segment.setAttribute(attribute);
        IObjFile obj = IObjFile.Stub.asInterface(session.createIPObject("objfile"));
        obj.setName(objName);
        segment.setObjFile(obj);
        IMtlFile mtl = IMtlFile.Stub.asInterface(session.createIPObject("mtlfile"));
        mtl.setName("m.mtl");
        segment.setMtlFile(mtl);
        ITextureJpeg texture = ITextureJpeg.Stub.asInterface(session.createIPObject("texturejpeg"));
        texture.setName(textureName);
        segment.addTextureJpeg(texture);
        return segment;
    }

    @Test
    public void readersGiveWhatWasStoredOrMinusOne() throws Exception {
        String file = packed(model("v1"), 1, 2);
        assertEquals(1, FilePacker.getSex(file));
        assertEquals(2, FilePacker.getSource(file));
        // A file from packAll gives -1 for the hair number, while one whose segment is named "28"
        // gives 28.
        assertEquals(-1, FilePacker.getHuaweiHairId(file));

        IImageProcessSession session = ImageProcessManager.get().createIPSession("d3d");
        IImage3D withHair = IImage3D.Stub.asInterface(session.createIPObject("image3d"));
        withHair.addSegment3D(segment(session, "28", 1, "hair.obj", "hair.jpg"));
        String hairFile = new File(folder.getRoot(), "hair.d3d").getPath();
        withHair.save(hairFile);
        assertEquals(28, FilePacker.getHuaweiHairId(hairFile));

        // A file that is not a 3D file makes all three readers answer -1 rather than throw.
        String text = Phone.write(folder.newFile("text.d3d"), "not a 3D file".getBytes()).getPath();
        assertEquals(-1, FilePacker.getSex(text));
        assertEquals(-1, FilePacker.getSource(text));
        assertEquals(-1, FilePacker.getHuaweiHairId(text));
    }

    @Test
    public void morphHairWritesTheServiceOutput() throws Exception {
        byte[] hair = "v 1.0 2.0 3.0\n".getBytes();
        String[] inputs = new String[4];
        for (int i = 0; i < 4; i++)
            inputs[i] = Phone.write(folder.newFile("in" + i), i == 0 ? hair : "x".getBytes()).getPath();
        File out = new File(folder.getRoot(), "hair_out.obj");

        assertTrue(FilePacker.morphHair(inputs[0], inputs[1], inputs[2], inputs[3], out.getPath()));
        // Only the first bytes are compared: the output must begin with the one vertex line of the
        // first input, whatever follows it.
        assertArrayEquals(hair, Arrays.copyOf(Files.readAllBytes(out.toPath()), hair.length));
    }

    @Test
    public void unpackWritesOnlyPlainNamesInsideAndWholeTriples() throws Exception {
        IImageProcessSession session = ImageProcessManager.get().createIPSession("d3d");
        IImage3D image = IImage3D.Stub.asInterface(session.createIPObject("image3d"));
        // Names that would escape or nest: a segment called "..", an obj called "a/b", a texture
        // called ".." and segment data called "a/b". None of these may be written; only the plain
        // "m.mtl" of the second segment may be.
        image.addSegment3D(segment(session, "..", 2, "head.obj", "head.jpg"));
        image.addSegment3D(segment(session, "segQyHead", 7, "a/b", ".."));
        ISegmentData character = ISegmentData.Stub.asInterface(session.createIPObject("segmentdata"));
        character.setName("a/b");
        character.setAttribute(4);
        image.addSegmentData(character);
        String file = new File(folder.getRoot(), "bad.d3d").getPath();
        image.save(file);
        File box = folder.newFolder("box");
        File out = new File(box, "out");
        out.mkdir();

        FilePacker.unpackAll(file, out.getPath());
        // box holding only "out" shows that nothing was written beside or above the target folder.
        assertEquals(Collections.singletonList("out"), Arrays.asList(box.list()));
        assertEquals(Collections.singletonList("segQyHead"), Arrays.asList(out.list()));
        assertEquals(Collections.singletonList("m.mtl"), Arrays.asList(new File(out, "segQyHead").list()));

        File offsets = folder.newFolder("offsets");
        // Seven doubles take 56 bytes and are padded with zeros to 59. The unpacker must drop the
        // 3 loose bytes and the seventh value, which cannot fill a triple, leaving two lines of
        // three.
        byte[] sevenAndABit = Arrays.copyOf(doubles(1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5), 59);
        Phone.write(new File(offsets, "head_offset"), sevenAndABit);
        FilePacker.unpackAll(packed(offsets, 0, 0), out.getPath());
        assertEquals("1.5 2.5 3.5\n4.5 5.5 6.5\n", new String(read(out, "head_offset.txt")));
    }
}
