// Stand-in for Huawei's image-process service: the objects that a session makes by name, kept in
// this process. An image saves all that it holds into one file of this stand-in's own format and
// reads it back; the hair morph is the phone's and is only copied through.
package com.huawei.servicehost.d3d;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.servicehost.BufferShareManager;
import com.huawei.servicehost.ImageDescriptor;
import com.huawei.servicehost.ImageWrap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class D3dObjects {
    private static final int MAGIC = 0x44334431;

    public static IBinder create(String name) throws RemoteException {
        switch (name) {
            case "image3d":
                return new Image3D();
            case "segment3d":
                return new Segment3D();
            case "segmentdata":
                return new SegmentData();
            case "objfile":
            case "mtlfile":
            case "texturejpeg":
                return new NamedFile();
            case "hairmorphprocess":
                return new HairMorphProcess();
            default:
                throw new RemoteException("unknown object: " + name);
        }
    }

    private static byte[] bytesOf(ImageWrap wrap) {
        ByteBuffer data = wrap.getData();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    private static ImageWrap wrapOf(byte[] bytes) {
        ImageDescriptor desc = new ImageDescriptor();
        desc.setFormat(33);
        desc.setWidth(bytes.length);
        desc.setHeight(1);
        ImageWrap wrap = BufferShareManager.get().createImageWrap(desc);
        wrap.getData().put(bytes);
        return wrap;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /** What the service's objects share: a name, an attribute where one is kept, and release. */
    static class Part extends Binder {
        String name = "";
        int attribute;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setAttribute(int attribute) {
            this.attribute = attribute;
        }

        public void release() {
        }
    }

    /** An obj, mtl or texture file: a name and its content. */
    static class NamedFile extends Part implements IObjFile, IMtlFile, ITextureJpeg {
        byte[] content = new byte[0];

        public void setContent(ImageWrap content) {
            this.content = bytesOf(content);
        }

        public ImageWrap getContent() {
            return wrapOf(content);
        }

        void write(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            writeBytes(out, content);
        }

        static NamedFile read(DataInputStream in) throws IOException {
            NamedFile file = new NamedFile();
            file.name = in.readUTF();
            file.content = readBytes(in);
            return file;
        }
    }

    static class Segment3D extends Part implements ISegment3D {
        NamedFile obj = new NamedFile();
        NamedFile mtl = new NamedFile();
        final List<NamedFile> textures = new ArrayList<>();

        public void setObjFile(IObjFile obj) {
            this.obj = (NamedFile) obj;
        }

        public IObjFile getObjFile() {
            return obj;
        }

        public void setMtlFile(IMtlFile mtl) {
            this.mtl = (NamedFile) mtl;
        }

        public IMtlFile getMtlFile() {
            return mtl;
        }

        public void addTextureJpeg(ITextureJpeg texture) {
            textures.add((NamedFile) texture);
        }

        public int getTextureJpegCount() {
            return textures.size();
        }

        public ITextureJpeg getTextureJpeg(int index) {
            return textures.get(index);
        }
    }

    static class SegmentData extends Part implements ISegmentData {
        final List<byte[]> files = new ArrayList<>();

        public void addFile(ImageWrap file) {
            files.add(bytesOf(file));
        }

        public ImageWrap getFile(int index) {
            return wrapOf(files.get(index));
        }
    }

    static class Image3D extends Part implements IImage3D {
        int sex;
        int fileSource;
        byte[] front;
        final Map<Integer, Segment3D> segments = new TreeMap<>();
        final Map<Integer, SegmentData> data = new TreeMap<>();

        public void setSex(int sex) {
            this.sex = sex;
        }

        public int getSex() {
            return sex;
        }

        public void setFileSource(int fileSource) {
            this.fileSource = fileSource;
        }

        public int getFileSource() {
            return fileSource;
        }

        public void setFrontImage(ImageWrap image) {
            front = bytesOf(image);
        }

        public ImageWrap getFrontImage() {
            return front == null ? null : wrapOf(front);
        }

        public void addSegment3D(ISegment3D segment) {
            Segment3D segment3D = (Segment3D) segment;
            segments.put(segment3D.attribute, segment3D);
        }

        public void removeSegment3D(int attribute) {
            segments.remove(attribute);
        }

        public ISegment3D getSegment3D(int attribute) {
            return segments.get(attribute);
        }

        public void addSegmentData(ISegmentData segmentData) {
            SegmentData sd = (SegmentData) segmentData;
            data.put(sd.attribute, sd);
        }

        public void removeSegmentData(int attribute) {
            data.remove(attribute);
        }

        public ISegmentData getSegmentData(int attribute) {
            return data.get(attribute);
        }

        public void save(String path) throws RemoteException {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
                out.writeInt(MAGIC);
                out.writeInt(sex);
                out.writeInt(fileSource);
                out.writeBoolean(front != null);
                if (front != null)
                    writeBytes(out, front);
                out.writeInt(segments.size());
                for (Segment3D segment : segments.values()) {
                    out.writeUTF(segment.name);
                    out.writeInt(segment.attribute);
                    segment.obj.write(out);
                    segment.mtl.write(out);
                    out.writeInt(segment.textures.size());
                    for (NamedFile texture : segment.textures)
                        texture.write(out);
                }
                out.writeInt(data.size());
                for (SegmentData sd : data.values()) {
                    out.writeUTF(sd.name);
                    out.writeInt(sd.attribute);
                    out.writeInt(sd.files.size());
                    for (byte[] file : sd.files)
                        writeBytes(out, file);
                }
            } catch (IOException e) {
                throw new RemoteException("can't save " + path + ": " + e);
            }
        }

        public void read(String path) throws RemoteException {
            try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                if (in.readInt() != MAGIC)
                    throw new IOException("not a 3D image file");
                sex = in.readInt();
                fileSource = in.readInt();
                front = in.readBoolean() ? readBytes(in) : null;
                segments.clear();
                for (int i = in.readInt(); i > 0; i--) {
                    Segment3D segment = new Segment3D();
                    segment.name = in.readUTF();
                    segment.attribute = in.readInt();
                    segment.obj = NamedFile.read(in);
                    segment.mtl = NamedFile.read(in);
                    for (int t = in.readInt(); t > 0; t--)
                        segment.textures.add(NamedFile.read(in));
                    segments.put(segment.attribute, segment);
                }
                data.clear();
                for (int i = in.readInt(); i > 0; i--) {
                    SegmentData sd = new SegmentData();
                    sd.name = in.readUTF();
                    sd.attribute = in.readInt();
                    for (int f = in.readInt(); f > 0; f--)
                        sd.files.add(readBytes(in));
                    data.put(sd.attribute, sd);
                }
            } catch (IOException e) {
                throw new RemoteException("can't read " + path + ": " + e);
            }
        }
    }

    /** The morph itself is the phone's: this copies the hair input into the output. */
    static class HairMorphProcess extends Part implements IHairMorphProcess {
        public boolean process(ImageWrap hairIn, ImageWrap headIn, ImageWrap deltaIn,
                ImageWrap headScaleIn, ImageWrap hairOut) {
            hairOut.getData().put(hairIn.getData());
            return true;
        }
    }
}
