/*
 * Renders super-resolution projections from a block-partitioned radiality dataset, one spatial
 * block at a time, stitching the blocks into a full-frame stack for each Z block.
 * beforeSetupDialog must run first: it locates the dataset and caches its frame, block and
 * block-count geometry in the fields that the other methods read. execute then projects every
 * block with doBlockProjection, places it on a LateralJoinStackBlocks canvas, filters the joined
 * stack, and writes each slice into a zip file that is reopened at the end. doPreview takes the
 * same projection and filter path for a single chosen block. Subclasses supply the per-block
 * projection and the filter.
 */
package renverix.java.gui.superResAnalysis.radiality;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.IOException;

import renverix.java.gui._BaseDialog_;
import renverix.java.tools.image.handeling.ExtractRois;
import renverix.java.tools.image.handeling.ImageConcatenator;
import renverix.java.tools.image.handeling.LateralJoinStackBlocks;
import renverix.java.tools.imagej.ImagePlusTools;
import renverix.java.tools.imagej.NJImagePlus;
import renverix.java.tools.io.OpenRenveRixDataset;
import renverix.java.tools.io.zip.SaveFileInZip;
import renverix.java.tools.io.zip.imageInBlocks.OpenImageFromBlocksInZip;

public abstract class _BaseRadialityRender_ extends _BaseDialog_ {

	protected OpenImageFromBlocksInZip openImageFromBlocksInZip;
	protected String filePath, title;
	protected int width, height, blockWidth, blockHeight;
	/**
	 * Number of blocks along each axis, taken as the highest block index plus one, so a dataset
	 * with blocks 0..3 in X gives nXBs=4.
	 */
	protected int nZBs, nXBs, nYBs, nTBs;
	protected int framesPerTimePoint;
	
	protected boolean doTimeLapse, useSlidingWindow;
	
	/**
	 * Zero means not yet known; doBlockProjection fills it in from the first projected group and
	 * then leaves it unchanged.
	 */
	protected int projectionMagnification = 0;
	/**
	 * Block indices used by doPreview, so the preview shows one block rather than the whole image.
	 */
	protected int XBPreview = 0;
	protected int YBPreview = 0;
	protected int ZBPreview = 0;
	protected String renderName = "";
	
	@Override
	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = true;
		// A false return means no dataset ending in that suffix was found, and the dialog setup
		// stops there.
		imp = ImagePlusTools.getNJB("-RenveRixRadiality");
		if(imp == null) return false;
		openImageFromBlocksInZip = ((NJImagePlus)imp).getOpenImageFromBlocksInZip();
		width = openImageFromBlocksInZip.width;
		height = openImageFromBlocksInZip.height;
		blockWidth = openImageFromBlocksInZip.blockWidth;
		blockHeight = openImageFromBlocksInZip.blockHeight;
		title = openImageFromBlocksInZip.getTitle();
		filePath = openImageFromBlocksInZip.path.replaceFirst("\\.nji$", "");
		nTBs = openImageFromBlocksInZip.maxTBlock+1;
		nZBs = openImageFromBlocksInZip.maxZBlock+1;
		nXBs = openImageFromBlocksInZip.maxXBlock+1;
		nYBs = openImageFromBlocksInZip.maxYBlock+1;
		return true;
	}
	
	@Override
	public void execute() throws InterruptedException, IOException {
		// setup file name correctly
		String filePath; 
		// A path such as "cells-RenveRixRadiality" becomes "cells-RenveRixRender"; any other path gets
		// "-RenveRixRender" appended, so the render never overwrites the source.
		if(this.filePath.contains("RenveRixRadiality")) filePath = this.filePath.replaceAll("RenveRixRadiality","RenveRixRender");
		else filePath = this.filePath+"-RenveRixRender";
		// crate render objects
		LateralJoinStackBlocks lateralJoinStackBlocks = null;
        SaveFileInZip saveFileInZip = new SaveFileInZip(filePath+".nji", true);
        // render block by block; the render file is closed even when a block fails
        try {
	        int nIterations = nZBs*nXBs*nYBs; int renderMagnification = 1; int counter = 0;
	        for(int zb=0; zb<=openImageFromBlocksInZip.maxZBlock; zb++) {
	        	for(int yb=0; yb<=openImageFromBlocksInZip.maxYBlock; yb++) {
	            	for(int xb=0; xb<=openImageFromBlocksInZip.maxXBlock; xb++) {
	            		counter++; log.progress(counter, nIterations);
	            		log.status("rendering block Z="+zb+" X="+xb+" Y="+yb);
	            		ImageStack imsProjectionBlock = doBlockProjection(zb, xb, yb);
	            		// on the first block, derive the render magnification and create the render object
	        			if(lateralJoinStackBlocks == null) {
	                		// Integer ratio of projected width to block width; for example, 100-pixel
	                		// blocks projected to 500 pixels give 5. The canvas below is sized using
	                		// this value from the first block, so every block is assumed to share it.
	                		renderMagnification = imsProjectionBlock.getWidth() / openImageFromBlocksInZip.blockWidth;
	                		lateralJoinStackBlocks = new LateralJoinStackBlocks(openImageFromBlocksInZip.width*renderMagnification, openImageFromBlocksInZip.height*renderMagnification);
	                	}
	            		// put block into render object
	                	lateralJoinStackBlocks.addBlock(imsProjectionBlock, xb*(blockWidth*renderMagnification), yb*(blockHeight*renderMagnification));
	                }
	        	}
	        	// perform filter and save render
	        	ImageStack imsProjection = filterProjection(lateralJoinStackBlocks.getImageStack());
	        	// The canvas is cleared only after filterProjection has used its stack, so it can be
	        	// refilled with the next Z block's blocks.
	        	lateralJoinStackBlocks.clear();
	            for(int n=1; n<=imsProjection.getSize(); n++) {
	            	// Slice n comes from time group n-1, so each label records both the Z block and
	            	// the group index.
	            	String label = imsProjection.getSliceLabel(n)+" z="+zb+" t="+(n-1);
	            	saveFileInZip.addTiffImage(label, imsProjection.getProcessor(n));
	            }
	        }
        } finally {
        	saveFileInZip.close();
        }
        // show results
        // The saved file is reopened through the dataset loader, so the result is shown from disk
        // rather than from memory.
        ImagePlus impRendering = OpenRenveRixDataset.openRenveRixDataset(saveFileInZip.getFilePathFirstZip());
        impRendering.show();
	}

	@Override
	public void doPreview() {
		log.status("calculating "+renderName+" preview...");
		ImageStack imsProjectionBlock = doBlockProjection(ZBPreview, XBPreview, YBPreview);
		imsProjectionBlock = filterProjection(imsProjectionBlock);
		// An existing preview window is reused by swapping its stack, so repeated previews do not
		// open new windows.
		if(impPreview==null) impPreview = new ImagePlus("Preview",imsProjectionBlock); 
		else impPreview.setStack(imsProjectionBlock); 
		impPreview.setTitle("Preview - "+renderName);
		impPreview.show();
		// Contrast is stretched with 0.35% saturation so the preview is visible whatever the
		// projection's intensity range.
		IJ.run(impPreview,"Enhance Contrast","saturated=0.35");
		log.status("preview calculation done");
	}
	
	/* ---------- block rendering ---------- */
	
	protected ImageStack doBlockProjection(int zb, int xb, int yb) {
		// load block
		ImageStack imsBlock = openImageFromBlocksInZip.getTBlockVirtualStack(zb, xb, yb, true);
		// initialise margins on block edges
    	int blockWidthMargin = openImageFromBlocksInZip.blockWidthMargin;
    	int blockHeightMargin = openImageFromBlocksInZip.blockHeightMargin;
    	int blockWidth = openImageFromBlocksInZip.blockWidth;
    	int blockHeight = openImageFromBlocksInZip.blockHeight;
    	int nFramesOriginal = imsBlock.getSize(); int width = imsBlock.getWidth(); int height = imsBlock.getHeight();
    	// Blocks in the first column or row have no leading margin. For example, width 120,
    	// blockWidth 100 and margin 10 at xb>0 give xMargin0=10, interior 100 and xMargin1=10; a
    	// narrower last block of width 60 gives interior 50 and xMargin1=0.
    	int xMargin0 = xb==0 ? 0 : blockWidthMargin; int yMargin0 = yb==0 ? 0 : blockHeightMargin;
    	int interiorWidth = Math.min(blockWidth, width-xMargin0); int interiorHeight = Math.min(blockHeight, height-yMargin0);
    	int xMargin1 = Math.max(width-(interiorWidth+xMargin0),0); int yMargin1 = Math.max(height-(interiorHeight+yMargin0),0);
    	// stack per temporal block
    	int nGroups; 
    	if(!useSlidingWindow) {
    		// Ceiling division, so leftover frames still form a group: 25 frames with 10 per time
    		// point give 3 groups, and the last holds 5 frames.
    		nGroups = nFramesOriginal/framesPerTimePoint;
			if(framesPerTimePoint*nGroups != nFramesOriginal) nGroups++;
    	} else { 
    		// In sliding-window mode each frame centres its own group, so the output has as many
    		// slices as the input has frames.
    		nGroups = nFramesOriginal; 
    	} 
    	ImageStack imsProjection = null;
    	for(int g=0; g<nGroups; g++) {
    		// define time interval
    		int tStart, tEnd;
    		if(!useSlidingWindow) {
    			tStart = g*framesPerTimePoint;
    			tEnd = Math.min(tStart+framesPerTimePoint, nFramesOriginal);
    		} else {
	            // The window is centred on frame g and clipped at both ends; for example,
	            // framesPerTimePoint=10 and g=3 give tStart=0 and tEnd=8.
	            tStart = Math.max(g-framesPerTimePoint/2, 0);
	    		tEnd = Math.min(g+framesPerTimePoint/2, nFramesOriginal);
    		}
    		// create groups
    		ImageStack imsTemporalBlock = ExtractRois.extractTimePoint(imsBlock, tStart+1, tEnd);
        	// calculate projection for this group
    		ImageStack _imsProjection = calculateBlockProjection(imsTemporalBlock, xMargin0, xMargin1, yMargin0, yMargin1, interiorWidth, interiorHeight);
    		// The groups' projections are concatenated in order, so output slice n belongs to
    		// group n-1.
    		if(imsProjection==null) imsProjection = _imsProjection;
    		else ImageConcatenator.concatenate(imsProjection, _imsProjection);
    		// Output width divided by interior width, for example 500/100=5; it is derived once
    		// and later calls keep it.
    		if(projectionMagnification == 0) projectionMagnification = imsProjection.getWidth() / interiorWidth;
    	}
    	return imsProjection;
	}
	
	/**
	 * Implementations receive a block's frames for one group, including margins, plus the margin
	 * sizes and interior size they need to crop the result to the block proper.
	 */
	protected abstract ImageStack calculateBlockProjection(ImageStack imsTemporalBlock, int xMargin0, int xMargin1, int yMargin0, int yMargin1, int interiorWidth, int interiorHeight);

	/**
	 * Applied to a whole stitched Z block in execute and to a single block in doPreview.
	 */
	protected abstract ImageStack filterProjection(ImageStack imsProjection);
}
