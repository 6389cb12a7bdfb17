/*
 * Re-encodes the single image inside a biometric ISO record (finger, iris or face, recognised by
 * the first three bytes) into a requested output format, and returns the whole record with the new
 * image spliced in. A modality-specific parser turns the record into image structs. Iris records
 * whose version bytes read "020" go through a separate reader with header checks. If the stored
 * image type already matches the target, the input bytes come back untouched. Otherwise the image
 * is decoded, written to a blob in the chosen format, and an L1QAModule helper puts the encoded
 * bytes and a new type code into the original record.
 */
package com.galrilin.uid.qssitv;

import com.identix.uidai.cbeff.FacialISO;
import com.identix.uidai.cbeff.FingerISO;
import com.identix.uidai.cbeff.ImageStruct;
import com.identix.uidai.cbeff.IrisISO;
import com.identix.uidai.cbeff.IrisImageStruct;
import com.galrilin.sdk.foundation.Blob;
import com.galrilin.sdk.foundation.Image;
import com.galrilin.sdk.foundation.Types;
import com.galrilin.sdk.foundation.WriteImageDescriptor;
import com.galrilin.uid.iso19794_2011.IIR_2011;
import com.galrilin.uid.iso19794_2011.ValidateHeaders;

import helper.UtilHelper;

import in.gov.uidai.qssitv.model.FormatType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ImageConverter {
	
	ImageConverter()
	{
		
	}
	
	/**
	 * Returns null on every failure path. An array shorter than the bytes read below throws inside
	 * the try, so it also ends in the fatal log and a null result rather than escaping.
	 */
	public static byte[] convertTo(Logger log, byte[] imageData, FormatType outputType, boolean iso_parsing_strict)
	{

		// One descriptor serves the whole conversion and is disposed in the outer finally, so it
		// must not be disposed inside the loop.
		WriteImageDescriptor writeDescriptor = new WriteImageDescriptor();
		// Only filled for 2011 iris records, where it supplies the per-view header that the record
		// rewrite needs.
		List<IIR_2011.RepresentationHeader> irisList = new ArrayList<IIR_2011.RepresentationHeader>();
		
		
		try{

			boolean finger = false;
			boolean iris = false;
			boolean face = false;
			boolean iris_2011 = false;
			Types.Modality modality = Types.Modality.Unknown;
			
			if(imageData == null) {
				log.error("Input image data null, FIR or IIR expected.");
				return null;
			}
			if(imageData[0] == 'F' && imageData[1] == 'I' && imageData[2] == 'R') {
				finger = true;
				modality = Types.Modality.Fingerprint;
			} else if(imageData[0] == 'I' && imageData[1] == 'I' && imageData[2] == 'R') {
				iris = true;
				modality = Types.Modality.Iris;
			} else if(imageData[0] == 'F' && imageData[1] == 'A' && imageData[2] == 'C') {
				face = true;
				modality = Types.Modality.Face;
			} else {
				log.error("Unsupported image data format, FIR or IIR expected.");
				return null;
			}
			
			Vector<ImageStruct> images = null;
			byte[] outBytes = null;
			if(finger) {
				images = FingerISO.getImagesFromPackage(imageData, iso_parsing_strict);
			} else {
				if(iris) {
				
				    Vector<IrisImageStruct> all_images = new Vector<IrisImageStruct>();
					// Bytes 4 to 7 hold the record version. The last one is compared with the
					// number zero, not the character '0'.
					char c04 = UtilHelper.byteToChar(imageData[4]);
					char c05 = UtilHelper.byteToChar(imageData[5]);
					char c06 = UtilHelper.byteToChar(imageData[6]);
					char c07 = UtilHelper.byteToChar(imageData[7]);

					if(c04 == '0' && c05 == '2' && c06 == '0' && c07 == 0) 
					{

						iris_2011 = true;
				        InputStream fis = new ByteArrayInputStream(imageData);
						IIR_2011	 iir_2011 = IIR_2011.readFromStream(fis, iso_parsing_strict);
						log.info("Basic header check in place for IRIS 2011 image record.");
						// Runs on every 2011 record. The stricter header validation below is added
						// only in strict parsing mode.
						ValidateHeaders.basicCheck(iir_2011, imageData.length);
						if (iso_parsing_strict) {
							log.info("More rigorous header check in place for IRIS 2011 image record.");
							ValidateHeaders.validateIrisHeaders(iir_2011);
						}
						irisList = iir_2011.irisList;
						all_images = L1QAModule.getImagesFromPackage(iir_2011);
					
					} else {
				      all_images = IrisISO.getImagesFromPackage(imageData, iso_parsing_strict);
					}

					// A Vector of IrisImageStruct is not a Vector of ImageStruct under Java
					// generics, so the items are copied into a new vector of the wider type.
					images = new Vector<ImageStruct>(all_images.size());
					for(IrisImageStruct img : all_images) images.add(img);
				} else {
					images = FacialISO.getImagesFromPackage(imageData, iso_parsing_strict);
				}
			}

			// This makes the loop below run at most once. With zero images it does not run at all,
			// and outBytes stays null with no error logged.
			if(images.size() > 1)
			{
				log.error("Failed to convert ISO record. Multiple images in one ISO record not supported");
				return null;
			}

			for(ImageStruct struct : images)
			{
				Image image = null;
				Blob imageBlob = null;

				boolean fastConvert = false;
						
				try{
				// Compares the stored image type code with the target. For example, a type-6 image
				// requested as WSQ sets fastConvert and skips re-encoding.
				switch(struct.getImageType()) {
				case 0:						// jpeg 2000, lossy
					if(outputType == FormatType.JPEG2) {
						fastConvert = true;
					}
					break;
				case 1:						// jpeg 2000, lossless
					if(outputType == FormatType.JPEG2) {
						fastConvert = true;
					}
					break;
				case 2:						// jpeg, lossy
					if(outputType == FormatType.JPEG) {
						fastConvert = true;
					}
					break;
				case 3:						// jpeg, lossless
					if(outputType == FormatType.JPEG) {
						fastConvert = true;
					}
					break;
				case 4:
					if(outputType == FormatType.JPEG) {
						fastConvert = true;
					}
					break;
				case 5:
					if(outputType == FormatType.JPEG) {
						fastConvert = true;
					}
					break;
				case 6:						// wsq
					if(outputType == FormatType.WSQ) {
						fastConvert = true;
					}
					break;
				case 7:						// png
					if(outputType == FormatType.PNG) {
						fastConvert = true;
					}
					break;
				default:
					break;
				}
				
				if(fastConvert) {
					// Returns the original record unchanged. This happens before the output-type
					// checks below, so a combination rejected there can still succeed here when no
					// conversion is needed.
					return imageData;
				}
				
				if(iris) { 
					int irisImageType;
					// Legacy iris records take their format from the raw record header, while 2011
					// records use the type the reader stored in the struct.
					if (iris_2011==false)
						irisImageType = L1QAModule.getImageFormatFromIIR(log, imageData);
					else
						irisImageType = struct.getImageType();
					image = L1QAModule.createFoundationImage(log, struct.getImage(), struct.getWidth(), struct.getHeight(), irisImageType, modality);
				} else {
					image = L1QAModule.createFoundationImage(log, struct, modality);
				}
					
				if(image == null)
				{
					log.error("ISO Parsing Failed: no image data present.");
					return null;
				}

				// Image.writeToBlob returns a blob from which the encoded byte array is retrieved.
					
				Types.ImageFormat selectedImageFormat = Types.ImageFormat.Jpeg;
				// Each case sets the codes for all modalities, but only the code for the current
				// modality is written into the record further down.
				byte fingerImageType = 0;
				byte irisImageType = 0;
				byte faceImageType = 0;
				
				switch(outputType)
				{
				// Exactly one of finger, iris and face is true, so BMP output always ends in null.
				case BMP:
					selectedImageFormat = Types.ImageFormat.Bmp;
					if(finger) {
						log.error("Output type BMP not supported for finger.");
						return null;
					}
					if(iris) {
						log.error("Output type BMP not supported for iris.");
						return null;
					}
					if(face) {
						log.error("Output type BMP not supported for face.");
						return null;
					}
					break;
				case JPEG:
					selectedImageFormat = Types.ImageFormat.Jpeg;
					fingerImageType = 0x03;
					faceImageType = 0x00;
					if(iris_2011 == false) {
						// The iris type code depends on bit depth: an 8-bit image gets 0x06, any
						// other depth gets 0x08.
						if(image.getBitCount() == 8) {
							irisImageType = 0x06;
						} else {
							irisImageType = 0x08;
						}
					} else {
						log.error("Output type JPEG not supported for iris 2011 images.");
						return null;
					}
					break;
				case JPEG2:
					selectedImageFormat = Types.ImageFormat.Jpeg2000;
					fingerImageType = 0x04;
					faceImageType = 0x01;
					if(iris_2011 == false) {
						if(image.getBitCount() == 8) {
							irisImageType = 0x0e;
						} else {
							irisImageType = 0x10;
						}
					} else {
						// 2011 iris records use their own code, which does not depend on bit
						// depth.
						irisImageType = 0x0A;
					}
					break;
				case PNG:
					selectedImageFormat = Types.ImageFormat.Png;
					fingerImageType = 0x05;
					// Finger and 2011 iris records accept PNG, while legacy iris and face records
					// are rejected.
					if(iris) {
						if(iris_2011 == false) {
							log.error("Output type PNG not supported for iris.");
							return null;
						} else {
							irisImageType = 0x0E;
						}
					}
					if(face) {
						log.error("Output type PNG not supported for face.");
						return null;
					}
					break;
				case WSQ:
					selectedImageFormat = Types.ImageFormat.Wsq;
					fingerImageType = 0x02;
					if(iris) {
						log.error("Output type WSQ not supported for iris.");
						return null;
					}
					if(face) {
						log.error("Output type WSQ not supported for face.");
						return null;
					}
					break;
				default:
					log.error("Unsupported output type: " + outputType);
					return null;
				}
					
				// This is the actual re-encode, from the decoded pixels into the format chosen
				// above.
				imageBlob = image.writeToBlob(selectedImageFormat, writeDescriptor);
				 
				outBytes = imageBlob.getData();

				if(finger) {
					outBytes = L1QAModule.replaceImageDataInFIR(log, imageData, outBytes, fingerImageType);
				} else {
					if(iris) {
						// View numbers start at 1, so view 1 maps to irisList.get(0).
						int viewIndex = struct.getViewNumber();						
						if (iris_2011 == false) {
							outBytes = L1QAModule.replaceImageDataInIIR(log, imageData, outBytes, irisImageType);
						} else {
							outBytes = L1QAModule.replaceImageDataIn2011IIR(log, imageData, outBytes, irisImageType, irisList.get(viewIndex - 1));
						}
					} else {
						outBytes = L1QAModule.replaceImageDataInFAC(log, imageData, outBytes, faceImageType);
					}
				}
				}finally{
					// Both native objects are released each pass, including on the early returns
					// inside the try.
					if(image != null) {
						image.dispose();
					}
					if(imageBlob != null) {
						imageBlob.dispose();
					}
				}
			}

			
			return outBytes;			
		} catch(Exception ce) {
			// Catches everything thrown during parsing, validation or encoding, so callers only
			// ever see a null result.
			log.fatal("Failed to convert image.", ce);
			return null;
		} finally {
			writeDescriptor.dispose();
		}
	}	
}
