/*
 * Detects faces in a bitmap and applies face tools to each of them. Faces are kept either as
 * platform FaceDetector results in faces and facesFound, or as MyFace records in newFaces whose
 * coordinates are divided by the image width. If useFromCamera or newDetector is set, every reader
 * uses newFaces. Detection uses a Huawei detector when Utils allows it, otherwise ML Kit, falling
 * back to the platform detector if the ML Kit task fails. process and processRandomTool scale each
 * face back to pixels, call a tool and join the touched rects, while write and read store a count
 * followed by three floats per face.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FaceProcess
{
    public static final int NUM_FACES = 4;
    
    // main data structure
    public FaceDetector.Face[] faces = new FaceDetector.Face[NUM_FACES];
    /**
     * Number of valid entries in faces, at most NUM_FACES; set only by oldDetect.
     */
    public int facesFound;
    
    boolean useFromCamera = false;
    /**
     * Starts true, so newFaces is read until oldDetect clears it.
     */
    private boolean newDetector = true;
    
    ArrayList<MyFace> newFaces = new ArrayList<MyFace>();
    
    class MyFace
    {
    	float eyesDistance;
    	float midPointX, midPointY;
    	
    	MyFace() {};
    	
    	
    	MyFace(FaceDetector.Face bigFace, int w, int h)
    	{
    		PointF p = new PointF();
    		bigFace.getMidPoint(p);
    		// Both coordinates and the distance are divided by the width, so y is not divided by
    		// the height, and multiplying by the width restores pixels: midpoint (240,320) on a
    		// 480-wide image becomes (0.5, 0.667).
    		midPointX = p.x / w;
    		midPointY = p.y / w;
    		eyesDistance = bigFace.eyesDistance() / w;
    	}
    	
        public void write(FileChannel fc) throws IOException
        {
            // Twelve bytes, holding three big-endian floats in the order midX, midY, distance;
            // read expects the same order.
            ByteBuffer buf = ByteBuffer.allocateDirect(12);
            buf.putFloat(midPointX);
            buf.putFloat(midPointY);
            buf.putFloat(eyesDistance);
            ((Buffer) buf).position(0);
            fc.write(buf);
        }
        
        public void read(FileChannel fc) throws IOException
        {
            ByteBuffer buf = ByteBuffer.allocateDirect(12);
            fc.read(buf);
            ((Buffer) buf).position(0);
            
            midPointX = buf.getFloat();
            midPointY = buf.getFloat();
            eyesDistance = buf.getFloat();
        }

    }
    
    public FaceProcess()
    {
        useFromCamera = false;
    }
    
    // normal
    FaceProcess(Activity act, Bitmap bmpImage) {
        // A null or recycled bitmap leaves no faces; newDetector stays true, so numFaces returns
        // 0.
        if (bmpImage == null)
        	return;
        
        if (bmpImage.isRecycled())
        	return;

        useFromCamera = false;
        newDetector = true;

        if (Utils.useHuawei(act))
        {
        	HuaweiDetector detector = new HuaweiDetector();
        	SparseArray<Face> m_faces = detector.detect(bmpImage);
     
        	int w = bmpImage.getWidth();
            int h = bmpImage.getHeight();
        	
            newFaces.clear();
            for (int i = 0, size = m_faces.size(); i < size; ++i)
    		{
    			Face b = m_faces.valueAt(i);
    			addFace(b, w, h);
    		}
            useFromCamera = false;
        }
        else if (newDetector)
        {
            try {
		        FaceDetectorOptions realTimeOpts =
	        	        new FaceDetectorOptions.Builder()
	        	        	    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
	        	        	    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
	        	        	    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
	        	                .build();
	
		        final com.google.mlkit.vision.face.FaceDetector detector =
		                FaceDetection.getClient(realTimeOpts); 
		        
		        // Rotation 0, so the bitmap is taken as upright.
		        final Task<List<Face>> result = detector.process(InputImage.fromBitmap(bmpImage, 0));
		       	
		       	// await blocks, and it throws on the main thread, which the outer catch would
		       	// swallow and leave no faces, so this constructor must run on a worker thread; a
		       	// failed task is handled by the isSuccessful check instead.
		       	try { Tasks.await(result); } catch (java.util.concurrent.ExecutionException e) { }
		       	if (!result.isSuccessful())
		       	{
		       		detector.close();
		       		// The fallback clears newDetector, so later calls read the platform face list.
		       		oldDetect(bmpImage);
		       	}
		       	else
		       	{
			       	
	            	List<Face> m_faces = result.getResult();
	        	    int w = bmpImage.getWidth();
	                int h = bmpImage.getHeight();
	        	    
	                newFaces.clear();
	        		for (int i = 0, size = m_faces.size(); i < size; ++i)
	        		{
	        			Face b = m_faces.get(i);
	        			addFace(b, w, h);
	        		}
	                useFromCamera = false;
	                
	        		detector.close();
		       	}
            } catch (Throwable e) {
                // detection failure leaves the face list as it is
            }
        }
    }

    private void oldDetect(Bitmap bmpImage) {
        newDetector = false;
        int w = bmpImage.getWidth(); // width
        int h = bmpImage.getHeight(); // height
        // the old face detector needs an even width
        if (w/2*2 != w)
        	{
        	// An odd width is rescaled down by one pixel, e.g. 481 to 480, and detected positions
        	// refer to this scaled copy.
        	w = w/2*2;
        	bmpImage = Bitmap.createScaledBitmap(bmpImage, w, h, true);
        	w = bmpImage.getWidth(); // width
            h = bmpImage.getHeight(); // height
        	}

        
        // old detector
        FaceDetector fd = new FaceDetector(w, h, NUM_FACES);
        facesFound = fd.findFaces(bmpImage, faces);
        
    }
    
    Rect process(int[] PixelReper, int width, int height, FaceTool faceTool) {
        // The result starts as the whole image, so the union returned is never smaller than the
        // image, whatever the tools report.
        int left = 0, top = 0, right = width, bottom = height;
        PointF eyesMP = new PointF();
        
        if (useFromCamera || newDetector)
        {
	        for ( int iFace = 0, size = newFaces.size(); iFace < size; ++iFace)
	        {
	        	MyFace bigFace = newFaces.get(iFace);
		        float eyesDistance = bigFace.eyesDistance;
		        // Normalized values are multiplied by the width on both axes, matching how they
		        // were stored.
		        eyesDistance *= width;
		        eyesMP.x = bigFace.midPointX * width;
		        eyesMP.y = bigFace.midPointY * width;
		        
	            Rect curRect = faceTool.process(eyesDistance, eyesMP, PixelReper, width, height);
	
	            left = Math.min(curRect.left, left);
	            right = Math.max(curRect.right, right);
	            top = Math.min(curRect.top, top);
	            bottom = Math.max(curRect.bottom, bottom);
	        }
        }
        else
		{
	        for ( int i = 0, size = facesFound; i < size; ++i)
	        {
	            FaceDetector.Face f = faces[i];
	            
	            float eyesDistance = f.eyesDistance();
	            // getMidPoint overwrites eyesMP each time, undoing the x shift the previous tool
	            // applied to it.
	            f.getMidPoint(eyesMP);

	            Rect curRect = faceTool.process(eyesDistance, eyesMP, PixelReper, width, height);

	            left = Math.min(curRect.left, left);
	            right = Math.max(curRect.right, right);
	            top = Math.min(curRect.top, top);
	            bottom = Math.max(curRect.bottom, bottom);
	        }
		}
        return new Rect(left, top, right, bottom);
    }
    
	public int numFaces()
	{
		if (useFromCamera || newDetector)
			return newFaces.size();
				
		return facesFound;
	}
	
	public void startFacesFromCamera()
	{
		// Switches all readers to newFaces and empties it; call this before adding faces through
		// addFace.
		useFromCamera = true;
		newFaces.clear();
	}
	
	public void addFace(Face face, int w, int h)
	{
		// Adding a face always selects newFaces, even after the platform fallback.
		if(!useFromCamera)
			useFromCamera = true;

		// -1 marks an eye landmark as not found, and an eye at a negative x is treated the same
		// way.
		float eyesDistance = -1, leye_x = -1, reye_x = -1, leye_y = -1, reye_y = -1;
		
	    List<FaceLandmark> landmarks = face.getAllLandmarks();
	    int lmCount = landmarks.size();
	    for (int j = 0; j < lmCount; j++) 
        {        	
            FaceLandmark landmark = landmarks.get(j);
            if (landmark.getLandmarkType() == FaceLandmark.LEFT_EYE) {
            	leye_x = landmark.getPosition().x / w;
            	leye_y = landmark.getPosition().y / w;
            }
            if (landmark.getLandmarkType() == FaceLandmark.RIGHT_EYE) {
            	reye_x = landmark.getPosition().x / w;
            	reye_y = landmark.getPosition().y / w;
            }
        }
        MyFace myFace = new MyFace();
        // With both eyes found, the distance and midpoint come from the two landmarks, each
        // already divided by the width.
        if (leye_x >= 0 && reye_x >= 0)
        {
        	float distx = leye_x - reye_x;
        	float disty = leye_y - reye_y;
        	eyesDistance = (float)Math.sqrt(distx*distx + disty*disty);
        	
	        myFace.eyesDistance = eyesDistance;
	        myFace.midPointX = (leye_x + reye_x) / 2;
	        myFace.midPointY = (leye_y + reye_y) / 2;
        }
        else
        {
        	// Without both eyes, the bounding box is used instead, with half its width as eye
        	// distance and its centre as midpoint. A 100x120 box at (50,80) on a 400-wide image
        	// gives 0.125 and (0.25, 0.35).
        	Rect r = face.getBoundingBox();
        	PointF tl = new PointF(r.left, r.top);
        	float fw = r.width();
        	float fh = r.height();
        	myFace.eyesDistance = fw/2 / w;
	        myFace.midPointX = (tl.x + fw/2) / w;
	        myFace.midPointY = (tl.y + fh/2) / w;
        }

        this.newFaces.add(myFace);
	}
	
	public void draw(Canvas canvas, Point viewSize)
	{
	}
	
	public void write(FileChannel fc, int w, int h) throws IOException
	{
		// 1 info about each face
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        
		// Layout is a 4-byte face count, then 12 bytes per face; platform faces are first
		// converted to normalized MyFace records using w.
		int faceCount = numFaces();
		buf.putInt(numFaces());
		((Buffer) buf).position(0);
        fc.write(buf);
        
		for (int i = 0; i < faceCount; ++i)
		{
			MyFace myFace;
			if(useFromCamera || newDetector)
				myFace = newFaces.get(i);
			else
				myFace = new MyFace(faces[i], w, h);
			myFace.write(fc);
		}	
	}
	
	public static FaceProcess read(FileChannel fc) throws IOException
	{
		FaceProcess newFaceVec = new FaceProcess();
		
		// Marked as camera faces, so all readers use the loaded newFaces list.
		newFaceVec.useFromCamera = true;
		// 1 info about each face
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        
        fc.read(buf);
        ((Buffer) buf).position(0);
        
		// The count comes straight from the file and sets how many 12-byte records are read.
		int faceCount = buf.getInt();
		for (int i = 0; i < faceCount; ++i)
		{
			MyFace myFace = newFaceVec.new MyFace();
			myFace.read(fc);
			newFaceVec.newFaces.add(myFace);
		}
		
		return newFaceVec;
	}
	
    // same as main process but in this case each face treated randomly
    public Rect processRandomTool(Activity act, int[] PixelReper, int width, int height) 
    {
        int left = 0, top = 0, right = width, bottom = height;
	    PointF eyesMP = new PointF();
	        
        if (useFromCamera || newDetector)
	    {

	        for ( int iFace = 0, size = newFaces.size(); iFace < size; ++iFace)
	        {
	            // A new random tool is chosen for each face, so faces can get different effects.
	            FaceTool faceTool = DeformerDocFactory.getDoc().getRandomFaceTool(act);
	            
	            MyFace bigFace = newFaces.get(iFace);
		        float eyesDistance = bigFace.eyesDistance;
		        eyesDistance *= width;
		        eyesMP.x = bigFace.midPointX * width;
		        eyesMP.y = bigFace.midPointY * width;
		        
	            Rect curRect = faceTool.process(eyesDistance, eyesMP, PixelReper, width, height);
	            // A null rect from a tool is skipped and leaves the union unchanged.
	            if (curRect != null) {
	                left = Math.min(curRect.left, left);
	                right = Math.max(curRect.right, right);
	                top = Math.min(curRect.top, top);
	                bottom = Math.max(curRect.bottom, bottom);
	            }
	        }
        }
        else
        {

	        for ( int i = 0, size = facesFound; i < size; ++i)
	        {
	            FaceDetector.Face f = faces[i];
	            FaceTool faceTool = DeformerDocFactory.getDoc().getRandomFaceTool(act);
	            
	            float eyesDistance = f.eyesDistance();
	            f.getMidPoint(eyesMP);

	            Rect curRect = faceTool.process(eyesDistance, eyesMP, PixelReper, width, height);
	            if (curRect != null) {
	                left = Math.min(curRect.left, left);
	                right = Math.max(curRect.right, right);
	                top = Math.min(curRect.top, top);
	                bottom = Math.max(curRect.bottom, bottom);
	            }
	        }
        }
        return new Rect(left, top, right, bottom);
    }

}
