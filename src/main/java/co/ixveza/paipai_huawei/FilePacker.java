/*
 * Moves 3D model data between plain files in a directory tree and the servicehost Image3D
 * container, and runs a hair morph step through the same service. Nearly every remote object comes
 * from one static IImageProcessSession opened at class load and is wrapped with Stub.asInterface.
 * File bytes reach those objects through ImageWrap buffers, and each local handle is released once
 * it has been handed on. Packing walks fixed subdirectory and file names under a source directory,
 * turns each into a segment or segment data with a numeric attribute, and saves the container.
 * Unpacking reads the same attributes back and writes each part under an output directory, and
 * every name read from a container must pass isPlainName before it becomes a path.
 */
package co.ixveza.paipai_huawei;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.servicehost.BufferShareManager;
import com.huawei.servicehost.IImageProcessSession;
import com.huawei.servicehost.ImageDescriptor;
import com.huawei.servicehost.ImageProcessManager;
import com.huawei.servicehost.ImageWrap;
import com.huawei.servicehost.d3d.IHairMorphProcess;
import com.huawei.servicehost.d3d.IImage3D;
import com.huawei.servicehost.d3d.IMtlFile;
import com.huawei.servicehost.d3d.IObjFile;
import com.huawei.servicehost.d3d.ISegment3D;
import com.huawei.servicehost.d3d.ISegmentData;
import com.huawei.servicehost.d3d.ITextureJpeg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

/**
 * utility class to pack/unpack huawei specific formats
 */
public class FilePacker {
	
	private static final String TAG = "filepacker";

	/**
	 * Shared session for the helpers and most public methods. It is opened once when the class
	 * initializes, so any failure here affects every later call except getSex and getSource, which
	 * open their own session.
	 */
	private static IImageProcessSession session = createSession("d3d");

	/**
	 * Subdirectory and file names expected under a pack source directory. Each segment
	 * subdirectory holds the named obj file, the named mtl file and any number of .jpg textures.
	 */
	private static final String NAME_QY_HEAD_SEG = "segQyHead";
	private static final String NAME_QY_HAIR_SEG = "segQyHair";
	private static final String NAME_QY_HEAD_OBJ = "qyHead.obj";
	private static final String NAME_QY_HEAD_MTL = "qyHead.mtl";
	private static final String NAME_QY_HAIR_OBJ = "qyHair.obj";
	private static final String NAME_QY_HAIR_MTL = "qyHair.mtl";
	
	private static final String NAME_BODY_SEG = "seg3DBody";
	private static final String NAME_BODY_OBJ = "body.obj";
	private static final String NAME_BODY_MTL = "body.mtl";
	
	private static final String NAME_HEAD_SEG = "seg3DHead";
	private static final String NAME_HEAD_OBJ = "head.obj";
	private static final String NAME_HEAD_MTL = "head.mtl";
	
	private static final String NAME_HAIR_OBJ = "hair.obj";
	private static final String NAME_HAIR_MTL = "hair.mtl";

	/**
	 * Files read whole into segment data: character goes under attribute 4 and head_offset under
	 * attribute 2.
	 */
	private static final String NAME_CHARACTER = "character";
	private static final String NAME_DELTA = "head_offset";

	/**
	 * Front image file name, stored by packAll and restored by unpackAll.
	 */
	private static final String NAME_FRONT = "front.jpg";
	private static final String headTex = "head.jpg";
	private static final String ovalTex = "oval.jpg";

	/**
	 * Runs the remote hair morph process on four input files and writes its output buffer to
	 * hairOut. Each input becomes an ImageWrap sized to its file, and the output is a fixed 32 MB
	 * single-row buffer. The result is the boolean from process, or false if anything throws. The
	 * finally block releases every wrap that was created, whichever step failed, while the morph
	 * object is released only on the normal path.
	 */
	public static boolean morphHair(String hairIn ,String headIn, String deltaIn,
			String headScaleIn, String hairOut){
		ImageWrap hairInWrap = null;
		ImageWrap headInWrap = null;
		ImageWrap deltaInWrap = null;
		ImageWrap headScaleInWrap = null;
		ImageWrap hairOutWrap = null;

		boolean result = false;
		try{
			Log.i(TAG,String.format("morphing with the following files: %s; %s; %s; %s; %s",
															hairIn,headIn,deltaIn,headScaleIn,hairOut));
			IBinder obj = session.createIPObject("hairmorphprocess");
			IHairMorphProcess hmprocess = IHairMorphProcess.Stub.asInterface(obj);

			// Stub.asInterface gives null for a null binder, so this branch covers a failed object
			// creation.
			if (hmprocess == null) {
				Log.e(TAG, "createIPObject HairMorphProcess failed.");
			}
			else{

				Log.i(TAG, "createIPObject HairMorphProcess OK.");
				hairInWrap = createImageWrap(hairIn);
				headInWrap = createImageWrap(headIn);
				deltaInWrap = createImageWrap(deltaIn);
				headScaleInWrap = createImageWrap(headScaleIn);

				// raw data output buffer of 32 MB
				ImageDescriptor desc = new ImageDescriptor();
				// Width is the byte count and height is 1, giving 1024 * 1024 * 32 = 33554432
				// bytes. The output is passed to process as an argument, so it must be allocated
				// before that call.
				desc.setFormat(33);
				desc.setWidth(1024 * 1024 * 32);
				desc.setHeight(1);
				hairOutWrap = BufferShareManager.get().createImageWrap(desc);

				Log.i(TAG, "before process");
				boolean b = hmprocess.process(hairInWrap,headInWrap,deltaInWrap,headScaleInWrap,hairOutWrap);
				Log.i(TAG, "after process");
				ByteBuffer ib = hairOutWrap.getData();
				Log.i(TAG, "capacity." + ib.capacity() + " " + ib.capacity());
				hairOutWrap.writeDataToFile(hairOut);
				Log.i(TAG, "hmprocess.process OK = " + b);
                result = b;
                if (hmprocess != null) {
					hmprocess.release();
				}
			}
		}
		catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
		finally {
			// Each wrap is checked for null because an exception can leave the later ones
			// unassigned.
			if (hairInWrap != null){
				hairInWrap.release();
			}
			if (headInWrap != null){
				headInWrap.release();
			}
			if (deltaInWrap != null){
				deltaInWrap.release();
			}
			if (headScaleInWrap != null){
				headScaleInWrap.release();
			}
			if (hairOutWrap != null){
				hairOutWrap.release();
			}
		}

		return result;
	}

	/**
	 * pack files in {@link targetDir} into the existing {@link file}
	 */
	public static void pack(String targetDir, int sex, int fileSource, String file) {
		File root = new File(targetDir);
		if (root.exists()) {
			File h5File = new File(file);
			if (h5File.exists()) {
				try {
					IImage3D image3D = createImage3D(file);
					// Sex and file source are stored as given; getSex and getSource read them back
					// from the saved file.
					image3D.setSex(sex);
					image3D.setFileSource(fileSource);

					Log.d(TAG, "1");
					Log.d(TAG, "2");

					File qyHeadSeg = new File(targetDir, NAME_QY_HEAD_SEG);
					if (qyHeadSeg.exists()) {
						// Removing before adding keeps a single segment per attribute. Here 7
						// pairs with segQyHead, 6 with segQyHair and 3 with seg3DBody.
						removeSegment3D(image3D, 7);
						ISegment3D segment3D = createSegment3D(qyHeadSeg, 7,
								NAME_QY_HEAD_OBJ, NAME_QY_HEAD_MTL);
						image3D.addSegment3D(segment3D);
						// The local handle is released once the segment has been added to the
						// container.
						segment3D.release();
					}
					
					Log.d(TAG, "3");
					Log.d(TAG, "4");
					
					File qyHairSeg = new File(targetDir, NAME_QY_HAIR_SEG);
					if (qyHairSeg.exists()) {
						removeSegment3D(image3D, 6);
						ISegment3D segment3D = createSegment3D(qyHairSeg, 6,
								NAME_QY_HAIR_OBJ, NAME_QY_HAIR_MTL);
						image3D.addSegment3D(segment3D);
						segment3D.release();
					}
					
					Log.d(TAG, "5");
					
					File bodySeg = new File(targetDir, NAME_BODY_SEG);
					if (bodySeg.exists()) {
						removeSegment3D(image3D, 3);
						ISegment3D segment3D = createSegment3D(bodySeg, 3,
								NAME_BODY_OBJ, NAME_BODY_MTL);
						image3D.addSegment3D(segment3D);
						segment3D.release();
					}
					
					Log.d(TAG, "6");
					
					File character = new File(targetDir, NAME_CHARACTER);
					if (character.exists()) {
						Log.d(TAG, "packing character");
						removeSegmentData(image3D, 4);
						ISegmentData targetInfo = createSegmentData(character, 4);
						image3D.addSegmentData(targetInfo);
						targetInfo.release();
					}

					Log.d(TAG, "7");
					Log.d(TAG, "8");
					
					// Saving to the same path replaces the file that createImage3D read.
					image3D.save(file);

					Log.d(TAG, "9");
					
					image3D.release();
					
					Log.d(TAG, "10");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "couldn't find dest file!");
			}
		} else {
			Log.d(TAG, "couldn't find source dir!");
		}
	}

	/**
	 * unpack {@link file} into {@link output}
	 * 
	 * @return sex stored in the file, -1 on failure
	 */
	public static int unpack(String file, String output) {
		Log.d(TAG, "unpacking " + file);
		Log.d(TAG, "to " + output);
		int ret = -1;
		File input = new File(file);
		if (input.exists()) {
			try {
				Log.d(TAG, "1");
				IImage3D image3D = createImage3D(file);
				if (image3D != null) {
					Log.d(TAG, "2");
					ISegment3D segment3D = image3D
							.getSegment3D(2);
					if (segment3D != null) {
						writeSegment3D(segment3D, output);
						segment3D.release();
					}

					Log.d(TAG, "3");
					segment3D = image3D.getSegment3D(7);
					if (segment3D != null) {
						writeSegment3D(segment3D, output);
						segment3D.release();
					}

					Log.d(TAG, "4");
					segment3D = image3D.getSegment3D(3);
					if (segment3D != null) {
						writeSegment3D(segment3D, output);
						segment3D.release();
					}

					Log.d(TAG, "5");
					segment3D = image3D.getSegment3D(6);
					if (segment3D != null) {
						writeSegment3D(segment3D, output);
						segment3D.release();
					}

					Log.d(TAG, "6");

					Log.d(TAG, "8");
					ISegmentData sd = image3D.getSegmentData(4);
					if (sd != null) {
						writeSegmentData(sd, output, sd.getName(), false);
						sd.release();
					}

					Log.d(TAG, "7");
					sd = image3D.getSegmentData(2);
					if (sd != null) {
						writeSegmentData(sd, output, sd.getName(), false);
						writeSegmentData(sd, output, sd.getName() + ".txt", true);
						sd.release();
					}

					Log.d(TAG, "9");
					Log.d(TAG, "done unpacking");
					ret = image3D.getSex();
					image3D.release();
				}
			} catch (RemoteException e) {
				Log.i(TAG, "err! " + e);
			}
		} else {
			Log.d(TAG, "couldn't find src file!");
		}
		return ret;
	}

	/**
	 * pack files in {@link targetDir} into a new {@link file}
	 */
	public static void packAll(String targetDir, int sex, int fileSource, String file) {
		File root = new File(targetDir);
		if (root.exists()) {
			try {
				IImage3D image3D = createImage3D();
				image3D.setSex(sex);
				image3D.setFileSource(fileSource);

				Log.d(TAG, "1");
				
				File headSeg = new File(targetDir, NAME_HEAD_SEG);
				if (headSeg.exists()) {
					ISegment3D segment3D = createSegment3D(headSeg, 2,
							NAME_HEAD_OBJ, NAME_HEAD_MTL);
					image3D.addSegment3D(segment3D);
					segment3D.release();
				}

				Log.d(TAG, "2");
				
				File qyHeadSeg = new File(targetDir, NAME_QY_HEAD_SEG);
				if (qyHeadSeg.exists()) {
					ISegment3D segment3D = createSegment3D(qyHeadSeg, 7,
							NAME_QY_HEAD_OBJ, NAME_QY_HEAD_MTL);
					image3D.addSegment3D(segment3D);
					segment3D.release();
				}
				
				Log.d(TAG, "3");
				Log.d(TAG, "4");
				
				File qyHairSeg = new File(targetDir, NAME_QY_HAIR_SEG);
				if (qyHairSeg.exists()) {
					ISegment3D segment3D = createSegment3D(qyHairSeg, 6,
							NAME_QY_HAIR_OBJ, NAME_QY_HAIR_MTL);
					image3D.addSegment3D(segment3D);
					segment3D.release();
				}
				
				Log.d(TAG, "5");
				
				File bodySeg = new File(targetDir, NAME_BODY_SEG);
				if (bodySeg.exists()) {
					ISegment3D segment3D = createSegment3D(bodySeg, 3,
							NAME_BODY_OBJ, NAME_BODY_MTL);
					image3D.addSegment3D(segment3D);
					segment3D.release();
				}
				
				Log.d(TAG, "6");
				
				File front = new File(targetDir, NAME_FRONT);
				if (front.exists()) {
					ImageWrap front_wrap = createImageWrap(front.getAbsolutePath());
					image3D.setFrontImage(front_wrap);
					front_wrap.release();
				}

				Log.d(TAG, "7");
				
				File character = new File(targetDir, NAME_CHARACTER);
				if (character.exists()) {
					// Same remove-then-add step as in pack, applied to the fresh container.
					removeSegmentData(image3D, 4);
					ISegmentData targetInfo = createSegmentData(character, 4);
					image3D.addSegmentData(targetInfo);
					targetInfo.release();
				}

				Log.d(TAG, "8");
				
				File delta = new File(targetDir, NAME_DELTA);
				if (delta.exists()) {
					// Data attribute 2 is the item that unpack and unpackAll also write out as a
					// text file of doubles.
					ISegmentData deltaInfo = createSegmentData(delta, 2);
					image3D.addSegmentData(deltaInfo);
					deltaInfo.release();
				}

				image3D.save(file);

				Log.d(TAG, "9");
				
				image3D.release();

				Log.d(TAG, "10");
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else
			Log.d(TAG, "couldn't find source dir!");
	}

	/**
	 * unpack {@link file} into {@link output}
	 * 
	 * @return sex stored in the file, -1 on failure
	 */
	public static int unpackAll(String file, String output) {
		Log.d(TAG, "unpacking " + file);
		int ret = -1;
		try {
			Log.d(TAG, "1");
			IImage3D image3D = createImage3D(file);
			if (image3D == null)
				return ret;

			Log.d(TAG, "2");
			ISegment3D segment3D = image3D.getSegment3D(2);
			if (segment3D != null) {
				writeSegment3D(segment3D, output);
				segment3D.release();
			}

			Log.d(TAG, "3");
			segment3D = image3D.getSegment3D(7);
			if (segment3D != null) {
				writeSegment3D(segment3D, output);
				segment3D.release();
			}

			Log.d(TAG, "4");
			segment3D = image3D.getSegment3D(3);
			if (segment3D != null) {
				writeSegment3D(segment3D, output);
				segment3D.release();
			}

			Log.d(TAG, "5");
			segment3D = image3D.getSegment3D(1);
			if (segment3D != null) {
				writeSegment3D(segment3D, output);
				segment3D.release();
			}

			Log.d(TAG, "6");
			segment3D = image3D.getSegment3D(6);
			if (segment3D != null) {
				writeSegment3D(segment3D, output);
				segment3D.release();
			}

			Log.d(TAG, "7");
			ImageWrap pic = image3D.getFrontImage();
			if (pic != null) {
				File picFile = new File(output, NAME_FRONT);
				// Any old front.jpg is deleted before the new data is written to that path.
				if (picFile.exists())
					picFile.delete();
				pic.writeDataToFile(picFile.getAbsolutePath());
				pic.release();
			}

			Log.d(TAG, "8");
			ISegmentData sd = image3D.getSegmentData(2);
			if (sd != null) {
				writeSegmentData(sd, output, sd.getName(), false);
				writeSegmentData(sd, output, sd.getName() + ".txt", true);
				sd.release();
			}

			Log.d(TAG, "8");
			sd = image3D.getSegmentData(4);
			if (sd != null) {
				writeSegmentData(sd, output, sd.getName(), false);
				sd.release();
			}

			Log.d(TAG, "9");
			Log.d(TAG, "done unpacking");
			ret = image3D.getSex();
			image3D.release();
			
		} catch (RemoteException e) {
			Log.i(TAG, "err! " + e);
		}
		return ret;
	}

	/**
	 * Drops whatever the container holds under the given segment attribute; the next helper does
	 * the same for segment data.
	 */
	private static void removeSegment3D(IImage3D image3d, int attribute)
			throws RemoteException {
		image3d.removeSegment3D(attribute);
	}

	private static void removeSegmentData(IImage3D image3d, int attribute)
			throws RemoteException {
		image3d.removeSegmentData(attribute);
	}

	/**
	 * Called from the static field initializer, so this runs once when the class loads.
	 */
	private static IImageProcessSession createSession(String type) {
		return ImageProcessManager.get().createIPSession(type);
	}

	/**
	 * Creates a remote segment with only its name and attribute set; the overload below adds the
	 * content.
	 */
	private static ISegment3D createSegment3D(String name, int attr)
			throws RemoteException {
		IBinder obj = session.createIPObject("segment3d");
		ISegment3D segment3D = ISegment3D.Stub.asInterface(obj);
		segment3D.setName(name);
		segment3D.setAttribute(attr);
		return segment3D;
	}

	/**
	 * Builds a segment from a directory. The directory name becomes the segment name, the named
	 * obj and mtl files inside it supply geometry and material, and every .jpg directly inside it
	 * becomes a texture. For example, seg3DBody holding body.obj, body.mtl, a.jpg and b.jpg gives
	 * a segment named seg3DBody with two textures. Returns null when source is missing, and both
	 * pack and packAll check existence before calling.
	 */
	private static ISegment3D createSegment3D(File source, int attr,
			String objFile, String mtlFile) throws RemoteException {
		ISegment3D segment3D = null;
		if (source.exists()) {
			String seg3dName = source.getName();
			segment3D = createSegment3D(seg3dName, attr);
			IObjFile obj = createObjFile(new File(source, objFile));
			segment3D.setObjFile(obj);
			obj.release();

			IMtlFile mtl = createMtlFile(new File(source, mtlFile));
			segment3D.setMtlFile(mtl);
			mtl.release();

			// listFiles gives entries in no set order, so texture order in the segment follows the
			// file system.
			for (File file : source.listFiles()) {
				if (file.getName().endsWith(".jpg")) {
					ITextureJpeg texture = createTextureFile(file);
					segment3D.addTextureJpeg(texture);
					texture.release();
				}
			}
		}
		return segment3D;
	}

	/**
	 * Wraps the whole file as the single file entry of a data item named after the file.
	 * writeSegmentData later reads back only entry 0.
	 */
	private static ISegmentData createSegmentData(File file, int attribute)
			throws RemoteException {
		IBinder obj = session.createIPObject("segmentdata");
		ISegmentData segmentData = ISegmentData.Stub.asInterface(obj);
		segmentData.setName(file.getName());
		segmentData.setAttribute(attribute);
		ImageWrap f = createImageWrap(file.getAbsolutePath());
		segmentData.addFile(f);
		f.release();
		Log.d(TAG, "segment data created: " + file.getName());
		return segmentData;
	}

	/**
	 * The obj, mtl and texture helpers share one pattern: create the remote object, name it after
	 * the file, load the file bytes through an ImageWrap, and release the local wrap after
	 * setContent.
	 */
	private static IObjFile createObjFile(File file) throws RemoteException {
		IBinder obj = session.createIPObject("objfile");
		IObjFile objFile = IObjFile.Stub.asInterface(obj);
		objFile.setName(file.getName());
		ImageWrap f = createImageWrap(file.getAbsolutePath());
		objFile.setContent(f);
		f.release();
		return objFile;
	}

	private static IMtlFile createMtlFile(File file) throws RemoteException {
		IBinder obj = session.createIPObject("mtlfile");
		IMtlFile mtlFile = IMtlFile.Stub.asInterface(obj);
		mtlFile.setName(file.getName());
		ImageWrap f = createImageWrap(file.getAbsolutePath());
		mtlFile.setContent(f);
		f.release();
		return mtlFile;
	}

	private static ITextureJpeg createTextureFile(File file)
			throws RemoteException {
		IBinder obj = session.createIPObject("texturejpeg");
		ITextureJpeg textureFile = ITextureJpeg.Stub.asInterface(obj);
		textureFile.setName(file.getName());
		ImageWrap f = createImageWrap(file.getAbsolutePath());
		textureFile.setContent(f);
		f.release();
		return textureFile;
	}

	/**
	 * Empty container with no file read, used by packAll.
	 */
	private static IImage3D createImage3D() throws RemoteException {
		IBinder obj = session.createIPObject("image3d");
		IImage3D image3D = IImage3D.Stub.asInterface(obj);
		return image3D;
	}

	/**
	 * Loads a whole file into a single-row buffer whose width is the byte count, so a 2048-byte
	 * file gives width 2048 and height 1. A missing, empty or directory path gets size 0 from
	 * getSizeOfFile. That case gives a 0 by 0 wrap with nothing read into it.
	 */
	private static ImageWrap createImageWrap(String fileName) {
		long sizeOfFile = getSizeOfFile(fileName);

		ImageWrap imageWrap = null;
		ImageDescriptor desc = new ImageDescriptor();
		desc.setFormat(33);
		if (sizeOfFile > 0) {
			desc.setHeight(1);
			desc.setWidth((int) sizeOfFile);
			imageWrap = BufferShareManager.get().createImageWrap(desc);
			imageWrap.readDataFromFile(fileName);
		}
		else {
			desc.setHeight(0);
			desc.setWidth(0);
			imageWrap = BufferShareManager.get().createImageWrap(desc);
			Log.d(TAG, "empty image wrap!");
		}

		Log.d(TAG, String.format("got %s, size: %d", fileName, sizeOfFile));
		return imageWrap;
	}

	/**
	 * Reads the container only when the path exists; otherwise the new, unread object is returned.
	 */
	private static IImage3D createImage3D(String name) throws RemoteException {
		IBinder obj = session.createIPObject("image3d");
		IImage3D image3D = IImage3D.Stub.asInterface(obj);
		File file = new File(name);
		if (file.exists())
			image3D.read(name);
		return image3D;
	}

	/**
	 * Writes one segment as a directory under targetDir, named after the segment, holding its obj,
	 * mtl and texture files under their stored names. Every name must pass isPlainName, so a name
	 * such as ../x or a/b cannot place files outside that directory. A rejected segment name skips
	 * the whole segment. A rejected file name skips only that file, and its buffers are still
	 * released.
	 */
	private static void writeSegment3D(ISegment3D segment3D, String targetDir)
			throws RemoteException {
		if (segment3D == null) {
			Log.e(TAG, "nothing to write");
			return;
		}

		String segmentName = segment3D.getName();
		if (!isPlainName(segmentName)) {
			Log.e(TAG, "invalid segment name: " + segmentName);
			return;
		}

		File segmentDir = new File(targetDir, segmentName);
		if (segmentDir.exists())
			segmentDir.delete();
		segmentDir.mkdir();

		IObjFile object = segment3D.getObjFile();
		ImageWrap image = object.getContent();
		String objectName = object.getName();
		if (isPlainName(objectName))
			image.writeDataToFile(combine(segmentDir, objectName));
		else
			Log.e(TAG, "invalid object name: " + objectName);
		image.release();
		object.release();

		IMtlFile mtl = segment3D.getMtlFile();
		image = mtl.getContent();
		String mtlName = mtl.getName();
		if (isPlainName(mtlName))
			image.writeDataToFile(combine(segmentDir, mtlName));
		else
			Log.e(TAG, "invalid material name: " + mtlName);
		image.release();
		mtl.release();

		// Textures are fetched by index, from 0 to getTextureJpegCount - 1.
		int texCount = segment3D.getTextureJpegCount();
		for (int i = 0; i < texCount; i++) {
			ITextureJpeg texture = segment3D.getTextureJpeg(i);
			image = texture.getContent();
			String textureName = texture.getName();
			if (isPlainName(textureName))
				image.writeDataToFile(combine(segmentDir, textureName));
			else
				Log.e(TAG, "invalid texture name: " + textureName);
			image.release();
			texture.release();
		}
	}

	// a single path component: no separators and not a relative parent/self reference
	private static boolean isPlainName(String name) {
		// File.getName keeps only the last path component, so "a/b" gives "b", does not match and
		// is rejected, while "head.obj" matches itself. Null, "." and ".." are rejected before
		// that check.
		return name != null && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Writes entry 0 of a data item to dir/name. It writes raw bytes, or text through writeVectors
	 * when ascii is true. The name is checked with isPlainName first, and an existing file is
	 * deleted before writing. A null segmentData writes nothing.
	 */
	private static void writeSegmentData(ISegmentData segmentData, String dir,
			String name, boolean ascii) throws RemoteException {
		if (segmentData != null) {
			if (!isPlainName(name)) {
				Log.e(TAG, "invalid segment data name: " + name);
				return;
			}
			ImageWrap file = segmentData.getFile(0);
			File f = new File(dir, name);
			if (f.exists())
				f.delete();
			if (ascii) {
				writeVectors(file.getData(), combine(dir, name));
			} else
				file.writeDataToFile(combine(dir, name));
			file.release();
		}
	}

	/**
	 * Both overloads join a directory and a single name into an absolute path.
	 */
	private static String combine(File dir, String name) {
		return new File(dir, name).getAbsolutePath();
	}

	private static String combine(String dir, String name) {
		return new File(dir, name).getAbsolutePath();
	}

	/**
	 * get sex info from a packed file
	 * 
	 * @param target
	 * @return sex, -1 on failure
	 */
	public static int getSex(String target) {
		int res = -1;
		try {
			IBinder obj = ImageProcessManager.get().createIPSession("d3d")
					.createIPObject("image3d");
			IImage3D m = IImage3D.Stub.asInterface(obj);
			m.read(target);
			res = m.getSex();
			m.release();
		} catch (RemoteException e) {
			Log.i(TAG, "err! " + e);
		}
		return res;
	}


	/**
	 * get file source info from a packed file
	 * 
	 * @param target
	 * @return file source, -1 on failure
	 */
	public static int getSource(String target) {
		int res = -1;
		try {
			IBinder obj = ImageProcessManager.get().createIPSession("d3d")
					.createIPObject("image3d");
			IImage3D m = IImage3D.Stub.asInterface(obj);
			m.read(target);
			res = m.getFileSource();
			m.release();
		} catch (RemoteException e) {
			Log.i(TAG, "err! " + e);
		}
		return res;
	}

    /**
     * get hair id info from a packed file
     * 
     * @param target
     * @return hair id, -1 if not found
     */
    public static int getHuaweiHairId(String target) {
        int id = -1;
        try {
            if (session != null) {
                IImage3D image3D = createImage3D(target);
                if (image3D != null) {
                    ISegment3D hair_seg3d = image3D.getSegment3D(1);
                    image3D.release();
                    if (hair_seg3d != null) {
                        String s_id = hair_seg3d.getName();
                        hair_seg3d.release();
                        id = Integer.valueOf(s_id);
                    }
                }
            }
        } catch (RemoteException e) {
            Log.i(TAG, "err! " + e);
        }
        return id;
    }

	/**
	 * Returns the length of a regular file. It returns 0 for null, an empty string, a missing path
	 * or a directory, and createImageWrap treats 0 as an empty input.
	 */
	private static long getSizeOfFile(String fileName) {
		long result = 0;

		if (fileName != null && !fileName.isEmpty()) {
			File f = new File(fileName);
			if (f.exists()) {
				if(f.isFile())
				{
					Log.i(TAG, "checking file: " + f.getAbsolutePath());
					result = f.length();
				}
			}
		}
		return result;
	}

	/**
	 * Runs the hair morph once on four fixed input paths and writes the 32 MB output buffer to a
	 * fixed file path. It follows the same create, process, write and release steps as morphHair,
	 * but builds its wraps directly from a shared descriptor.
	 */
	public static void hairDeformationTest2(){

		try{
			ImageDescriptor mDesc = new ImageDescriptor();

			IBinder obj = session.createIPObject("hairmorphprocess");
			IHairMorphProcess hmprocess = IHairMorphProcess.Stub.asInterface(obj);

			if (hmprocess == null) {
				Log.e(TAG, "createIPObject HairMorphProcess failed.");
			}
			else{

				Log.i(TAG, "createIPObject HairMorphProcess OK.");
				ImageDescriptor outDesc = new ImageDescriptor();

				int maxLength = 1024 * 1024 * 32;

				long sizeOfFile = getSizeOfFile("/data/hw_init/product/d3d/model_hair/28/hair.obj");
				Log.d(TAG, "ImageWrap sizeOfFile : " + sizeOfFile);

				mDesc.setFormat(33);
				mDesc.setHeight(1);
				mDesc.setWidth((int) sizeOfFile);
				ImageWrap raw_hair = BufferShareManager.get().createImageWrap(mDesc);
				raw_hair.readDataFromFile("/data/hw_init/product/d3d/model_hair/28/hair.obj");

				sizeOfFile = getSizeOfFile("/data/hw_init/product/d3d/config_files_d3d/head.obj");
				Log.d(TAG, "ImageWrap sizeOfFile : " + sizeOfFile);

				// Only the width changes between inputs; format 33 and height 1 carry over from
				// the first setting.
				mDesc.setHeight(1);
				mDesc.setWidth((int) sizeOfFile);
				ImageWrap orihead = BufferShareManager.get().createImageWrap(mDesc);
				orihead.readDataFromFile("/data/hw_init/product/d3d/config_files_d3d/head.obj");


				sizeOfFile = getSizeOfFile("/data/data/co.ixveza.paipai_huawei/files/3732/seg3DHead/head.obj");
				Log.d(TAG, "ImageWrap sizeOfFile : " + sizeOfFile);

				mDesc.setHeight(1);
				mDesc.setWidth((int) sizeOfFile);
				ImageWrap head = BufferShareManager.get().createImageWrap(mDesc);
				head.readDataFromFile("/data/data/co.ixveza.paipai_huawei/files/3732/seg3DHead/head.obj");

				sizeOfFile = getSizeOfFile("/data/hw_init/product/d3d/config_files_d3d/genernal_head_points.txt");
				Log.d(TAG, "ImageWrap sizeOfFile : " + sizeOfFile);

				mDesc.setHeight(1);
				mDesc.setWidth((int) sizeOfFile);
				ImageWrap ori_anchor = BufferShareManager.get().createImageWrap(mDesc);
				ori_anchor.readDataFromFile("/data/hw_init/product/d3d/config_files_d3d/genernal_head_points.txt");

				outDesc.setFormat(33);
				outDesc.setWidth(maxLength);
				outDesc.setHeight(1);
				ImageWrap raw_hair_out = BufferShareManager.get().createImageWrap(outDesc);

				boolean b = hmprocess.process(raw_hair, orihead,head, ori_anchor, raw_hair_out);

				ByteBuffer ib = raw_hair_out.getData();
				Log.i(TAG, " capacity." + ib.capacity() + " " + ib.capacity());
				raw_hair_out.writeDataToFile("/data/data/co.ixveza.paipai_huawei/files/3732/hair_out_28.obj");
				Log.i(TAG, "hmprocess.process OK = " + b);

				if(hmprocess != null){
					hmprocess.release();
				}

				if(raw_hair != null){
					raw_hair.release();
				}

				if(orihead != null){
					orihead.release();
				}

				if(head != null){
					head.release();
				}

				if(ori_anchor != null){
					ori_anchor.release();
				}
				if(raw_hair_out != null){
					raw_hair_out.release();
				}

			}

		}
		catch (RemoteException e) {
			e.printStackTrace();
		}


	}

	// writes the buffer as text, three doubles per line
	private static void writeVectors(ByteBuffer fileByte, String outputPath) {
		try {
			File out = new File(outputPath);
			// FileWriter truncates any existing file at outputPath before the lines are appended.
			FileWriter fw = new FileWriter(out);
			// The LongBuffer view covers the bytes remaining from the buffer's position, in 8-byte
			// units. So 56 bytes give 7 longs and size = 7 / 3 = 2 lines, and the leftover long is
			// not written.
			LongBuffer longs = fileByte.asLongBuffer();
			longs.rewind();
			int size = longs.capacity() / 3;
			for (int i = 0; i < size; i++)
				fw.append(getDoubleString(longs.get(i * 3))).append(" ")
						.append(getDoubleString(longs.get(i * 3 + 1)))
						.append(" ").append(getDoubleString(longs.get(i * 3 + 2)))
						.append("\n");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// reinterprets the byte-swapped long bits as a double
	private static String getDoubleString(long input) {
		// Long.reverseBytes swaps the byte order of each value read through the view before its
		// bits are taken as a double. For example, bits 0x000000000000F03F become
		// 0x3FF0000000000000, which prints as 1.0.
		return Double
				.toString(Double.longBitsToDouble(Long.reverseBytes(input)));
	}

}
