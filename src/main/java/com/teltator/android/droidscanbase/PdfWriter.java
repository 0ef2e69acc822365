package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class to create PDF files from scans.
 *
 */
public class PdfWriter 
{

	/**
	 * Parameters telling the createPdf function what set of images we want and how to lay them out.
	 *
	 */
	
	public static class ScanParams 
	{
		public String pageSize;
		public boolean paperSaver;
		public int paperSaverScansPerPage;
		public int orientation;
		public String [] jpegUris;
		public String outputPath;
		
		public static Bundle toBundle(ScanParams params)
		{
			Bundle bundle = new Bundle();
			
			// outputPath is not stored here, so a caller must set it after fromIntent and before
			// createPdf.
			bundle.putStringArray("com.teltator.android.droidscan.jpegUris", params.jpegUris);
			bundle.putInt("com.teltator.android.droidscan.orientation", params.orientation);
			bundle.putString("com.teltator.android.droidscan.pageSize", params.pageSize);
			bundle.putBoolean("com.teltator.android.droidscan.paperSaver", params.paperSaver);
			bundle.putInt("com.teltator.android.droidscan.paperSaverScansPerPage", params.paperSaverScansPerPage);
			
			return bundle;
		}
		
		public static ScanParams fromIntent(Intent intent)
		{
			ScanParams params = new ScanParams();
			
			params.jpegUris = intent.getStringArrayExtra("com.teltator.android.droidscan.jpegUris");
			// Missing extras fall back to portrait (0), no paper saver and 4 scans per page.
			params.orientation = intent.getIntExtra("com.teltator.android.droidscan.orientation",
					0);
			params.pageSize = intent.getStringExtra("com.teltator.android.droidscan.pageSize");
			params.paperSaver = intent.getBooleanExtra("com.teltator.android.droidscan.paperSaver",
					false);
			params.paperSaverScansPerPage = intent.getIntExtra("com.teltator.android.droidscan.paperSaverScansPerPage",
					4);
						
			return params;
		}

	}

	
	/**
	 * Read the size of a jpeg file.
	 * 
	 * @param uri  URI of the file whose bounds are to be read.
	 * @param activity  Activity required to access the content resolver.
	 * @return  If no error, returns an options object with outHeight and outWidth set. Otherwise
	 * null is returned.
	 */
	public static BitmapFactory.Options readImageBounds(Uri uri, Activity activity)
	{
		BitmapFactory.Options imageOptions = new BitmapFactory.Options();
		// Only the header is parsed; no pixel memory is allocated just to learn the size.
		imageOptions.inJustDecodeBounds = true;
		imageOptions.inSampleSize = 1;  			
		imageOptions.inScaled = false;
		
    	try 
    	{
			InputStream bounds_data = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(new BufferedInputStream(bounds_data),
					null, imageOptions);
			bounds_data.close();
		} 
    	catch (Exception e) 
    	{
			// Any failure to open or read the URI is reported as null, which callers treat as an
			// unusable image.
			imageOptions = null;
		}
    	
    	return imageOptions;
	}	
	
	
	public static Uri createPdf(Activity activity, ScanParams params)
	{
		return createPdfFromPaths(activity, params.jpegUris, params.outputPath,
				params.pageSize, params.orientation, params.paperSaver, params.paperSaverScansPerPage);
	}
	
	
	/**
	 * Create a PDF from some number of image files.
	 * 
	 * @param activity  Parent for UI activities.
	 * @param input  Array of URIs of image files to embed in the PDF document.
	 * @param pdf_path  Full path of the PDF to be created.
	 * @param page_size  Abbreviation for the page size if page size matching isn't used.
	 * @param orientation  0 for portrait, 90 for landscape.
	 * @param paper_saver  Flag specifying if paper saver mode is in effect.
	 * @param scans_per_page  If paper saver mode is active, number of scans per PDF page. 
	 * @return URI for the PDF file, or null on error.
	 */
	public static Uri createPdf(Activity activity, Uri [] input, String pdf_path,
			String page_size, int orientation, boolean paper_saver, int scans_per_page)
	{
		
		if (activity == null)
			return null;		
				
		/*
		 * Open the file creates output stream and open the PDF writer.
		 */		
		BufferedOutputStream output = null;
		try 
		{
			// Passing false truncates any existing file at pdf_path instead of appending to it.
			output = new BufferedOutputStream(new FileOutputStream(pdf_path, false));
		} 
		catch (Exception e) 
		{
			return null;
		}
		
		/*
		 * Check all of the file URIs and set up an array of URIs for valid ones.
		 */
    	ArrayList<Uri> valid_files = new ArrayList<Uri>();
    	// input must not be null. Null URIs and URIs whose bounds can't be read are dropped, so
    	// later indices refer to the filtered list.
    	for (Uri uri : input)
    	{
    		if (uri != null)
    		{
    			BitmapFactory.Options size = PdfWriter.readImageBounds(uri, activity);
    			if (size != null)
    			{
    				valid_files.add(uri);
    			}
    		}
    	} 
    	Uri [] uris = valid_files.toArray(new Uri[] {});
		    	
    	
		if (uris == null)
			return null;
		
		int num_images = uris.length;
		
		if (num_images < 1) 
		{
			ScanUtils.closeQuietly(output);
			new File(pdf_path).delete();
			return null;
		}
		
		
    	GridLayout layout = new GridLayout();
    	PageGeometry page = new PageGeometry();
    	ImageFit image = new ImageFit();
			
		// Landscape is always false here, so each page costs 3 objects in the object-number
		// prediction.
		layout.configure(num_images, false, paper_saver, scans_per_page);

		
		page.setup(page_size, orientation, layout);
		
		
		PdfWriter writer = new PdfWriter();
		writer.setOutput(output);
		
		writer.writeHeader();
		    					
    	// Object numbers come from write order, starting at 1. Per page the order is each image,
    	// then resources, contents and page.
    	int page_obj_num = 0;   // Object number of the current page.
    	
    	ArrayList<Integer> page_objects = new ArrayList<Integer>(); 
    	HashMap<String, Integer> image_xobjects = new HashMap<String, Integer>();
    	
    	String contents_stream = "";
    	String contents_separator = "";
    	
    	int image_on_page = 0;  // How many images are on the current page.
    	
    	
    	for (int index=0; index<uris.length; ++index)
		{    			
			if (uris[index] == null)
				continue;
			
	    	BitmapFactory.Options size = PdfWriter.readImageBounds(uris[index], activity);			

			if (size == null)
			{
				continue;
			}
			
			int width = size.outWidth;
			int height = size.outHeight;
			
			// Check if the scan size matches its size setting. If the scan doesn't match
			// its size setting assume it will get a different (default) size assigned. 
			boolean use_scanned_size = matchesPageSize(activity, page_size, width, height, orientation);
			
			// Determine the sizes and offsets of the images within a cell.
			image.fit(width, height, use_scanned_size, page);			
				
    		long file_len = 0;
    		
	    	Cursor cursor = activity.getContentResolver().query(uris[index], null, null,
	    			null, null);    	    	
	    	    	    	
	    	// A zero SIZE means the provider didn't report one, and the fallback below handles it.
	    	if (cursor != null && cursor.moveToFirst()) 
	    	{
	    	    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
	    	    file_len = cursor.getLong(sizeIndex);
	    	    
	    	    cursor.close();
	    	}    	    	
	    	else if (cursor != null)
	    		cursor.close();
    		
    		// Count the bytes if the provider doesn't report a size.
    		if (file_len == 0)    		
    			file_len = streamLength(uris[index], activity);

    		// Open the scan so its bytes can be copied into the PDF.
    		BufferedInputStream scan_file = null;
    		try 
    		{
				scan_file = new BufferedInputStream(activity.getContentResolver().openInputStream(uris[index]));
			} 
    		catch (Exception e) 
			{
				writer.close();
				new File(pdf_path).delete();
				return null;
			}
    				
			// The image data is copied as JPEG bytes under /DCTDecode. /Length is one more than
			// the byte count, which matches the newline endStreamTag writes right after the data.
			int image_obj_num = writer.addFormattedStream(
					"<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB "
					+ "/BitsPerComponent 8 /Length %d /Filter /DCTDecode >>",
					scan_file,
					(int)image.width, (int)image.height, file_len+1);						
			
			
	       // Names use the index across the whole document, for example /Image00000003, so they
	       // never repeat between pages.
	       String xobject_name = "/Image" + String.format("%08d", index);

        	float [] position = page.cellOffset(image_on_page, layout.perSheet);
			
			 // The first cm moves to the cell plus margin and the second scales the unit square to
			 // the image size. For example, "1 0 0 1 3 4 cm 299 0 0 388 0 0 cm".
			 contents_stream += contents_separator + 
	        			    format("q\n1 0 0 1 %d %d cm\n%d 0 0 %d 0 0 cm\n%s Do\nQ",
	        					   (int)(image.offsetX + position[0]),
	        					   (int)(image.offsetY + position[1]),
	        					   (int)image.scaledWidth,
	        					   (int)image.scaledHeight,  
	        					   xobject_name);

			 contents_separator = "\n";
			 
			 image_xobjects.put(xobject_name, image_obj_num);
			
			// A page is written when it fills up or after the last image. For example, 5 images at
			// 4 per sheet give pages of 4 and 1.
			image_on_page = (image_on_page + 1) % layout.perSheet;
			
			if (image_on_page != 0 && index != uris.length-1)
				continue;
				

			// layout.pagesObjectNumber is the predicted number of the Pages object, written after every
			// page. It must equal the number returned below, or each /Parent points at the wrong
			// object.
			page_obj_num = writer.pageObject(contents_stream, xObjectDict(image_xobjects),
					page.pageWidth, page.pageHeight, layout.pagesObjectNumber, layout.landscape);						

			page_objects.add(page_obj_num);
			
			image_xobjects.clear();
			
			// Start on a new page.
			contents_stream = "";
			contents_separator = "";
		}
    	    	
    	
    	// Now create the dictionaries for the pages object.
    	int pages_obj_num = writer.addFormattedObject("<< /Type /Pages /Kids %s /Count %2d >>",
    			refArray(page_objects), layout.pageCount);
    	    	
    	int root_obj_num = writer.addFormattedObject("<< /Type /Catalog /Pages %s >>",
    			objectRef(pages_obj_num));

    	// The xref must follow the last object directly, because writeTrailer reports the current
    	// offset as its start.
    	writer.writeXref();
    	
    	writer.writeTrailer(root_obj_num);
    	
    	if (!writer.close())
    	{
    		new File(pdf_path).delete();
    		return null;
    	}
        
    	return Uri.fromFile(new File(pdf_path));
	}
	
	
	/**
	 * Same as createPdf but takes file paths instead of URIs as a parameter
	 * and converts them. 
	 * 
	 * @param activity  Parent activity, used to access the content resolver.
	 * @param paths  File paths for the items to be added to the PDF.
	 * @param pdf_path  Path for the PDF file that is created.
	 * @param page_size  Identifies the size of the pages in the PDF. Use the symbols from pageSizeNames().
	 * @param orientation  Portrait or landscape (0 or 90).	 
	 * @param paper_saver  True to pack multiple scans on a page, otherwise false.
	 * @param scans_per_page  How many scans to pack on a page.
	 * @return   URI for the PDF file, or null on error.
	 */
	public static Uri createPdfFromPaths(Activity activity, String[] paths, String pdf_path,
			String page_size, int orientation, boolean paper_saver, int scans_per_page)
	{
		Uri created_uri = null;
		
		if (paths == null || paths.length == 0)
			return null;
		
    	ArrayList<Uri> valid_files = new ArrayList<Uri>();
    	for (int index=0; index<paths.length; ++index)
	    {
     		if (paths[index] != null)
	    	{
    			// Paths are parsed as URI strings. Only entries whose bitmap bounds can be read
    			// are passed on, and null is returned if none remain.
    			Uri uri = Uri.parse(paths[index]);
    						
    			if (uri != null)    		
    			{
    				if (ScanUtils.getBitmapBounds(uri, activity) != null)
    				{
    					valid_files.add(uri);
    				}
    			}
    		}
    	}

    	if (valid_files.size() != 0)
    	{
	    	created_uri = createPdf(activity, valid_files.toArray(new Uri[] {}),
	    			pdf_path, page_size, orientation, paper_saver, scans_per_page);
    	}		
		
		return created_uri;
	}
	
	
    /**
     * Add an object containing a hyperlink to the file.
     * 
     * @param url  URL for the link.
     * @param x0  X coordinate of the first corner of the active area.
     * @param x1  X coordinate of the second corner of the active area.
     * @param y0  Y coordinate of the first corner of the active area.
     * @param y1  Y coordinate of the second corner of the active area.
     * @return  Object number of the annotation.
     */
    public int addLinkAnnotation(String url, int x0, int x1, int y0, int y1)
    {
    	// Rectangle of the active area.
    	ArrayList<Integer> link = new ArrayList<Integer>();
    	// The PDF /Rect order is x0 y0 x1 y1, not the parameter order.
    	link.add(x0);
    	link.add(y0);
    	link.add(x1);
    	link.add(y1);    	
    			
    	int link_ref = addFormattedObject("<< /URI(%s)/S/URI >>", url);    			
    			
		int link_obj = addFormattedObject("<< /Type /Annot /Rect%s"
				+ " /Border[0 0 0] /BS <</W 0 /Type /Border /S /S>>"
				+ " /Subtype /Link /A %s >>",
				PdfWriter.numArray(link), objectRef(link_ref));

    	return link_obj;
    }   
	
	
    /**
     * Add an object and stream pair to the PDF file.
     * 
     * @param dictionary  Dictionary text of the object.
     * @param img_data  Data written as the stream of the object.
     *
     * @return  Object number of the newly created object.
     */
    public int addStream(String dictionary, InputStream img_data)
    {    	
    	// Writing the header first keeps the offset of the first object past "%PDF-1.4\n".
    	writeHeader();
    	
    	int object_number = -1;
    	
    	int total = 0;
    	
    	String obj_header = objHeader();
    	
    	try
    	{
	    	writer.write(obj_header);
			writer.write(dictionary + "\n");
			
			/*
			 * Write the body of the object.
			 */
			writer.write(streamTag());
			// The writer buffers text, so it must be flushed before raw bytes go straight to
			// output. Otherwise the stream data would land ahead of its dictionary.
			writer.flush();
			
			int value;
						
			while ((value = img_data.read()) != -1)
			{
				output.write(value);
				total++;
			}
			img_data.close();
			output.flush();
							
			writer.write(endStreamTag());		
			writer.write(endObjTag());
			writer.flush();
    	}
    	catch (IOException e)
    	{
    		// On failure nothing is recorded and -1 is returned, but the bytes already written
    		// stay in the file.
    		return object_number;	
    	}

    	objectOffsets.add(offset);
		
		// Offsets count chars, which match the written bytes only while all text is single-byte.
		offset += obj_header.length() + dictionary.length() + "\n".length() + 
				endObjTag().length() + streamTag().length() + total + endStreamTag().length();
		
		// Object numbers are 1-based and equal to the number of entries in objectOffsets.
		object_number = objectOffsets.size();
		
		return object_number;
    }
    
    
    public int addFormattedStream(String dictionary, InputStream bytes, Object ... args)
    {    	
    	return addStream(format(dictionary, args), bytes);
    }
    
    
    /**
     * 
     * Add a PDF page object
     * 
     * @param contents  PDF commands describing the page contents.
     * @param xobject_ref  Dictionary of the xobjects drawn on the page.
     * @param width
     * @param height
     * @param pagesObj  Object number of the parent pages object.
     * @param add_links
     * @return  Object number of the page.
     */
    int pageObject(String contents, String  xobject_ref, float width, float height, int pagesObj,
    		boolean add_links)
    {
    	int page_obj_num = 0;
  
    	ArrayList<Integer> links = new ArrayList<Integer>();
    	if (add_links && false)
    	{	
    		links.add(addLinkAnnotation(null, 0, (int)width, 100, 0));
		}
    		
		// /Resources holds the page's image names mapped to their XObject references.
		int resources_obj_num = addFormattedObject("<< /ProcSet [/PDF /ImageB /ImageC /ImageI /Text]"
				+ " /XObject %s >>",
				xobject_ref);		
		
        // The contents stream also declares one more than its length, for the newline written
        // after the data.
        int content_obj_num = addFormattedStream("<< /Length %d >>", new StringBufferInputStream(contents),
        		 contents.length()+1);
        
        page_obj_num = addFormattedObject("<< /Type /Page /Parent %s"
				+ " /MediaBox %s /Contents %s /Resources %s /Annots %s >>",
				objectRef(pagesObj), toNumArray(new Integer[] {0, 0, (int)width, 
				(int)height}), objectRef(content_obj_num), 
				objectRef(resources_obj_num), refArray(links));
        		       
        return page_obj_num;
    }
    
    
    
    /**
     * Must be called before any write. Text goes through the writer, and stream bytes go directly
     * to output.
     */
    public void setOutput(OutputStream output)
    {
    	this.output = output;
    	this.writer = new OutputStreamWriter(output);
    }
    
    
    public int addObject(String header)
    {
    	writeHeader();
    	
    	int object_number = -1;
    	
    	String obj_header = objHeader();    	
    	
    	try
    	{
	    	writer.write(obj_header);
			writer.write(header + "\n");
			
			writer.write(endObjTag());				
			writer.flush();
    	}
    	catch (IOException e)
    	{
    		return object_number;	
    	}

		objectOffsets.add(offset);
		
		offset += 
				obj_header.length() + header.length() + "\n".length() + endObjTag().length();
		
		object_number = objectOffsets.size();
    	
    	return object_number;
    }
    
    
    public int addFormattedObject(String header, Object ... args)
    {    	
    	return addObject(format(header, args));
    }
    
    
    public void writeTrailer(int root_obj_num)
    {
    	try
    	{
	    	// /Size counts the free entry 0 as well, so it is one more than the number of objects.
	    	int object_number = objectOffsets.size()+1;
	    	
			writer.write("trailer\n");
			writer.write("<< /Size " + String.format("%2d", object_number) +
					" /Root " + String.format("%2d", root_obj_num) + " 0 R >>\n");
			
			/*
			 * Write the byte offset of this file's cross reference table to the file.
			 */
			writer.write("startxref\n");
			// offset still points at the "xref" line, since writeXref doesn't advance it.
			writer.write(String.format("%010d", offset) + "\n");
			
			writer.write("%%EOF\n");
			writer.flush();
    	}
		catch (IOException e)
		{
		}
    }
    
    
    /**
     * @return  False if the file could not be flushed or closed.
     */
    public boolean close()
    {
    	try
    	{
			writer.flush();
			output.flush();

			writer.close();
			output.close();
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    	return true;
    }
	
    
	static String objectRef(int object_number)
	{
		return object_number + " 0 R";
	}
	
	
	/**
	 * Get the tab marking the end of a PDF object.
	 * 
	 * @return End object tag.
	 */
    final String endObjTag()
    {
		return ("endobj\n");
	}

    
    /**
     * Get the line starting a PDF object.
     * 
     * @return
     */
    String objHeader()
    {
    	// This is the number the next object will get, so it must be read before the object is
    	// recorded.
    	int object_number = objectOffsets.size()+1;
		
		return object_number + " 0 obj\n";
    }  
    
    
    /**
     * Get the tag marking the end of a stream.
     * 
     * @return
     */
    final String endStreamTag()
    {
		return("\nendstream\n");
	}    
    
    
    /**
     * Get the tab marking the start of a stream.
     * 
     * @return
     */
    final String streamTag()
    {
		return "stream\n";
	}
    

    /**
     * Write the PDF version header once, before the first object.
     */
    public void writeHeader()
    {    	
    	// Repeated calls do nothing. The header is written once, and offset starts right after it.
    	if (started)
    		return;
    	
    	try{
    		writer.write("%PDF-1.4\n");
    		writer.flush();
    	}
    	catch (IOException e){}
    	
    	started = true;
    	
    	offset = "%PDF-1.4\n".length();
    }
   
    
    public void writeXref()
    {    	
    	try
    	{
			writer.write("xref\n");
			// The section covers object 0 (the free-list head) plus every object written so far.
			writer.write("0 " + (objectOffsets.size()+1) + "\n");
	
			/*
			 * Write the cross reference table
			 */
			writer.write("0000000000 65535 f \n");
			writer.flush();
	    	for (Iterator<Long> it = objectOffsets.iterator(); it.hasNext();)
	    	{
	    		Long next_offset = it.next();
				// Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, the "n"
				// flag and a space plus newline.
				writer.write(String.format("%010d", next_offset) + " 00000 n \n");
			}
    	}
    	catch (IOException e)
    	{    		
    	}
    }
	
	
	/**
	 * Predicts object numbers before they are written. For example, 5 images at 4 per sheet give
	 * pageCount=2 and pagesObjectNumber = 5 + 2*3 + 1 = 12, the number the Pages object gets.
	 */
	static class GridLayout
	{
		/**
		 * Predicted object number of the pages object.
		 */
		int pagesObjectNumber;   
		
		/**
		 * The number of pages.
		 */
		int pageCount;
		
    	/**
    	 * Flag set for paper-saver mode. 
    	 */
    	boolean paperSaver;
    	
    	/**
    	 * Flag to indicate landscape mode.
    	 */
    	boolean landscape;
		
		int imageCount;
		int perSheet;	
		int objectsPerPage;	// Number of PDF objects per page.
    	
    	/**
    	 * Initialize data based on layout settings.
    	 * 
    	 * @param num_images
    	 * @param landscape
    	 * @param paper_saver
    	 * @param scans_per_page
    	 */
    	void configure(int num_images, boolean landscape, boolean paper_saver, int scans_per_page)
    	{    		
    		this.imageCount = num_images;
    		this.landscape = landscape;
    		this.paperSaver = paper_saver;    		
    		this.objectsPerPage = this.landscape ? 5 : 3;		
    		// Without paper saver each image gets its own page.
    		this.perSheet = this.paperSaver ? scans_per_page : 1;		
    		this.pageCount = (int) Math.ceil(imageCount / (double) perSheet);
    		pagesObjectNumber = imageCount + pageCount*objectsPerPage + 1;
    	}
	}	
	
	
	static class PageGeometry
	{
		public float pageWidth;
		public float pageHeight;
		
		public float scale;
		
		public float [] xOffsets;
		public float [] yOffsets;
		
		/**
		 * Compute the size of the page.
		 * 
		 * @param page_size
		 * @param orientation
		 */
		void setup(String page_size, int orientation, GridLayout layout)
		{
			float [] corners = pageSizePoints(page_size);
		
			this.pageWidth = corners[0];
			this.pageHeight = corners[1];
			
			if (orientation == 90)
			{
				float tmp = pageWidth;
				pageWidth = pageHeight;
				pageHeight = tmp;				
			}
			
			// These four fixed offsets are not used by cellOffset.
			this.xOffsets = 	new float [] {0, pageWidth/2,  0, pageWidth/2};
			this.yOffsets = 	new float [] {0, 0, pageHeight/2, pageHeight/2};	
			
			// Each cell is 1/sqrt(perSheet) of the page per side. For example, 9 per sheet gives a
			// scale of 1/3.
			scale = 1f / (float)Math.sqrt(layout.perSheet);
		}
		
		
    	/**
    	 * Return an x, y pair (as a float array) indicating the offset to the 
    	 * requested grid cell.
    	 * 
    	 * @param which_cell
    	 * @return
    	 */
    	float [] cellOffset(int which_cell, int perSheet)
    	{
    		float [] offsets = new float[2];
    		
    		// perSheet is expected to be a square, like the gridCounts values. one_side is its
    		// truncated root.
    		int one_side = (int)Math.sqrt(perSheet);
    	
    		float position_step_y = pageHeight / one_side;
        	float position_step_x = pageWidth / one_side;
        	
        	// Cells fill rows left to right from the PDF origin at the bottom-left. For example,
        	// on Letter with 9 per sheet, cell 5 is at x=408, y=264.
        	offsets[1] = position_step_y * (int)Math.floor(which_cell/one_side);
        	offsets[0] = position_step_x * (which_cell % one_side);
        	
        	return offsets;
    	}
	}
	
	
	static class ImageFit
	{
		public float width;
		public float height;
		
        public float scaledWidth;
     	public float scaledHeight;
     	
     	public float offsetX;
     	public float offsetY;
     	
		/**
		 * Compute the position for the image on the page.
		 * 
		 * @param width  Width of the image.
		 * @param height  Height of the image.
		 * @param use_scanned_size
		 * @param page
		 */
		void fit(float width, float height, boolean use_scanned_size, PageGeometry page)
		{
			this.width = width;
			this.height = height;
			
				// Fits the whole page and then shrinks by 2% for a margin. For example, 1224x1584
				// on 612x792 gives 599.76x776.16 at offsets 6.12 and 7.92. At 4 per sheet these
				// are halved to 299.88x388.08 at offsets 3.06 and 3.96.
				float min_scale = Math.min(page.pageWidth/width, page.pageHeight/height);					
				
				scaledWidth = width*min_scale * 0.98f;
				scaledHeight = height*min_scale * 0.98f;
				offsetX = (page.pageWidth-scaledWidth)/2;
				offsetY = (page.pageHeight-scaledHeight)/2;
				
				scaledWidth *= page.scale;
				scaledHeight *= page.scale;
				offsetX *= page.scale;
				offsetY *= page.scale;
		}		
	}
	
	
	/**
	 * Return the width and height of the page in points.
	 * 
	 * @param page_size
	 * @return
	 */
	static float [] pageSizePoints(String page_size)
	{
		// Sizes are in points at 72 per inch. Unknown names, including "MATCH", keep Letter.
		// page_size must not be null.
		float page_width = 612;
		float page_height = 792;		
		
		if (page_size.equals("LETTER"))
		{		
			page_width = (float) (8.5 *72);
			page_height = (float)(11 * 72);
		}
		else if (page_size.equals("A4"))
		{
			page_width = (float) (595);
			page_height = (float) (842);
		}
		else if (page_size.equals("A3"))
		{
			page_width = (float) (842);  
			page_height = (float) (1191);
		}
		else if (page_size.equals("A2"))
		{
			page_width = (float) (1191);
			page_height = (float) (1684);
		}
		else if (page_size.equals("A1"))
		{
			page_width = (float) (1684);
			page_height = (float) (2384);
		}
		else if (page_size.equals("LEGAL"))
		{
			page_width = (float) (8.5 * 72);
			page_height = (float) (14 * 72);
		}		
		else if (page_size.equals("ANSIB"))
		{
			page_width = (float) (14 * 72);
			page_height = (float) (1558); 
		}		
		else if (page_size.equals("ARCHB"))
		{
			page_width = (float) (12 * 72);
			page_height = (float) (18 * 72); 
		}
		else if (page_size.equals("ARCHE1"))
		{
			page_width = (float) (2160);
			page_height =  (float) (42 * 72);
		}
		
		return new float [] {page_width, page_height};
	}
	
	
	static boolean matchesPageSize(Activity activity, String size_setting, int width, int height, 
			int orientation)
	{
		/*
		 * Check if the scan size matches its size setting. If the scan doesn't match
		 * its size setting assume it will get a different (default) size assigned. 
		 */

		String scan_size = "";
		
		// Only a best match within 5% aspect error counts. Otherwise scan_size stays empty and
		// only an empty setting can match in portrait.
		PaperSize [] best_sizes = new PaperSize(0, width, height).getSortedCandidates();

		double ratio_cutoff = 0.05;
		
		if (best_sizes.length > 1 && best_sizes[0].score < ratio_cutoff)
		{
			scan_size = best_sizes[0].getName();
		}		
		
		// Portrait needs an exact name match. Landscape only needs the setting to appear within
		// the matched name.
		return size_setting.equals(scan_size) && orientation == 0 ||
				scan_size.contains(size_setting) && orientation == 90;
	}
	
	
	public static String [] pageSizeNames()
	{
		String [] names = { 
				"LETTER",
				"LEGAL",		
				"A4",
				"A3",
				"A2",			
				"A1",
				"ANSIB",
				"ARCHB",
				"ARCHE1",
				"MATCH" };
		
		return names;
	}
	
	
	/**
	 * Return a list of localized page size names.
	 * 
	 * @param context
	 * @return
	 */
	public static String [] localizedPageSizeNames(Context context)
	{
		Resources rez = context.getResources();
		
		String [] names = { 
				context.getResources().getString(R.string.letter),
				rez.getString(R.string.legal),		
				rez.getString(R.string.a4),
				rez.getString(R.string.a3),
				rez.getString(R.string.a2),			
				rez.getString(R.string.a1),
				rez.getString(R.string.ansi_b),
				rez.getString(R.string.arch_b),
				rez.getString(R.string.arch_e1),
				rez.getString(R.string.match_scan) };
		
		return names;
	}
	
	
	public static String [] gridCounts()
	{
		// All counts are perfect squares, as cellOffset's grid math requires.
		String [] counts = { "4", "9", "16", "25", "36"};
		
		return counts;
	}
	
	
	/**
	 * Count the bytes in a stream by reading it. This is required if the content
	 * provider doesn't report the size of the stream. 
	 * 
	 * @param uri
	 * @param activity
	 * @return  The number of bytes in the stream or 0 if there was an error accessing
	 * it.
	 */
	public static long streamLength(Uri uri, Activity activity)
	{
		long file_len = 0;
		
		BufferedInputStream scan_file = null;
		try
		{
			scan_file = new BufferedInputStream(
					activity.getContentResolver().openInputStream(uri));

			int value;
			// This reads the whole stream once just to count it, so the scan is opened twice.
			while ((value = scan_file.read()) != -1)
			{
				file_len++;
			}
			
			scan_file.close();
					
		}
		catch (Exception e)
		{
			file_len = 0;
		}		
		
		return file_len;
	}
	
	
	/**
	 * Format a list of object numbers as a PDF array of references.
	 * 
	 * @param links  List of references.
	 * @return  PDF reference list.
	 */
	static String refArray(ArrayList<Integer> links)
	{
		// For example, [3, 7] gives "[ 3 0 R 7 0 R ]", and an empty list gives "[ ]".
		return toRefArray(links.toArray(new Integer[links.size()]));
	}

	
	/**
	 * Format object numbers inside a PDF style list of references.
	 * 
	 * @param nums  Object numbers in the list.
	 * 
	 * @return  List of object references.
	 */
	static String toRefArray(Integer [] nums)
	{			
		String out = "[ ";
		
		for (int obj_num : nums)
		{
			out += obj_num + " 0 R ";
		}
		out += "]";
		
		return out;
	}

	
	static String xObjectDict(HashMap<String, Integer> refs)
	{
		String xobjects = "<< ";
		
		// The HashMap order doesn't matter, since a PDF dictionary is unordered.
		Iterator it = refs.entrySet().iterator();
		
		while (it.hasNext()) 
		{
	        Map.Entry pairs = (Map.Entry)it.next();

			xobjects += pairs.getKey() + " " + pairs.getValue() + " 0 R ";	        
	    }
		
		xobjects += ">>";
		
		return xobjects;
	}

	
	/**
	 * Quick wrapper around String.format function for convenience.
	 * 
	 * @param format  Text defining the format.
	 * @param args  Arguments to be inserted in the string.
	 * @return  String with the specified args inserted.
	 */
	static String format(String format, Object ... args)
	{
		// A fixed locale keeps digits and decimal points in ASCII, so PDF syntax doesn't depend on
		// the device locale.
		return String.format(Locale.ENGLISH, format, args);
	}
	
	
	/**
	 * Convert an array of values to integers and format them inside a PDF style
	 * list of values. 
	 * 
	 * @param values  Values for the list.
	 * 
	 * @return  List of values.
	 */
	static String numArray(ArrayList<Integer> values)
	{
		return toNumArray(values.toArray(new Integer[values.size()]));
	}
	
	
	/**
	 * Format numbers inside a PDF style list of values.
	 * 
	 * @param nums  Numbers to display in the array.
	 * 
	 * @return  List formatted for the PDF document.
	 */
	static String toNumArray(Integer [] nums)
	{			
		String out = "[ ";
		
		for (int obj_num : nums)
		{
			out += obj_num + " ";
		}
		out += "]";
		
		return out;
	}
		
	
    OutputStream output = null;
    OutputStreamWriter writer;
    
	boolean started = false;

    long offset = 0;
    
	final ArrayList<Long> objectOffsets = new ArrayList<Long>();
}
