/*
 * Holds an iris image record as a fixed header plus a list of subtype blocks, each with its
 * images, and converts it to and from bytes. readFromStream reads the header fields in order,
 * unpacks two property bytes into bit fields, then reads each subtype block and its images,
 * counting consumed bytes so that an image length beyond the declared record length is cut down.
 * writeToStream first recomputes the record length, the counts and the image lengths from the
 * lists, changing the passed object, and then writes the same layout. The toString methods nest to
 * print the whole tree.
 */
package com.galrilin.uid.iso19794_2005;

import helper.UtilHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IIR {
    /**
     * Fixed part of the record, 45 bytes on the stream, read and written in the order the fields
     * are declared.
     */
    public static class Header {
        /**
         * Each default is four characters ending in a NUL, matching the four bytes read and
         * written for this and the next field.
         */
        public String FormatIdentifier = "IIR\0";
        public String VersionNumber = "010\0";
        /**
         * Read as an unsigned four-byte value; on write it is replaced by the computed total size
         * of the record.
         */
        public long RecordLength;
        public int CaptureDeviceID;
        public int NumberOfSubtypes;
        public int RecordHeaderLength;
        //0 Default, 1 Left eye, 2 Right eye
        public int HorizontalOrientation;
        //0 Default, 1  Top row of the image is superior to the bottom row, 2 Top row of the image is inferior to the bottom row
        public  int VerticalOrientation;
        // 0 Unspecified, 1 Progressive, 2 Interlaced
        public  int ScanType;
        /**
         * Single bit in the packed property bytes, as are the two fields below.
         */
        public  int Occlusions;
        // 0 not filled, 1 filled
        public  int OcclusionFilling;
        // 0 not extracted, 1 Iris boundaries have been extracted, but no masking performed, 2 Iris boundaries have been extracted and the image has been masked
        public  int BoundaryExtraction;
        public  int IrisDiameter;
        // 2 = RAW Image
        public  int ImageFormat;
        //pixel
        public  int RawImageWidth;
        //pixel
        public  int RawImageHeight;
        // 0 Default. 1 Depth equal to 8 bits. 2 Depth equal to 1 bit
        public  int IntensityDepth;
        public int ImageTransformation;
        // 16 bytes
        public  String DeviceUniqueIdentifier = "0000000000000000";


        @Override
        public String toString(){
            final String nl = System.getProperty("line.separator", "\n");
            StringBuilder sb = new StringBuilder();
            sb.append("FormatIdentifier : ").append(this.FormatIdentifier).append(nl);
            sb.append("VersionNumber : ").append(this.VersionNumber).append(nl);
            sb.append("RecordLength : ").append(this.RecordLength).append(nl);
            sb.append("CaptureDeviceID : ").append(this.CaptureDeviceID).append(nl);
            sb.append("NumberOfSubtypes : ").append(this.NumberOfSubtypes).append(nl);
            sb.append("RecordHeaderLength : ").append(this.RecordHeaderLength).append(nl);
            sb.append("HorizontalOrientation : ").append(this.HorizontalOrientation).append(nl);
            sb.append("VerticalOrientation : ").append(this.VerticalOrientation).append(nl);
            sb.append("ScanType : ").append(this.ScanType).append(nl);
            sb.append("Occlusions : ").append(this.Occlusions).append(nl);
            sb.append("OcclusionFilling : ").append(this.OcclusionFilling).append(nl);
            sb.append("BoundaryExtraction : ").append(this.BoundaryExtraction).append(nl);
            sb.append("IrisDiameter : ").append(this.IrisDiameter).append(nl);
            sb.append("ImageFormat : ").append(this.ImageFormat).append(nl);
            sb.append("RawImageWidth : ").append(this.RawImageWidth).append(nl);
            sb.append("RawImageHeight : ").append(this.RawImageHeight).append(nl);
            sb.append("IntensityDepth : ").append(this.IntensityDepth).append(nl);
            sb.append("ImageTransformation : ").append(this.ImageTransformation).append(nl);
            sb.append("DeviceUniqueIdentifier : ").append(this.DeviceUniqueIdentifier).append(nl);
            return sb.toString();
        }
    }
    /**
     * One subtype block: a one-byte subtype and a two-byte image count on the stream, followed by
     * that many images.
     */
    public static class SubHeader {
        public  int BiometricSubtype;
        public  int NumberOfImages;

        @Override
        public String toString(){
            final String nl = System.getProperty("line.separator", "\n");
            StringBuilder sb = new StringBuilder();

            sb.append("BiometricSubtype : ").append(this.BiometricSubtype).append(nl);

            // Prints the list size rather than NumberOfImages; after a full read they agree, since
            // each image is appended as it is read.
            sb.append("IIR-IMAGE-LIST (").append(this.imageList.size()).append(")").append(nl);
            for(Image imageIIR : this.imageList){
                sb.append(imageIIR);
            }

            return sb.toString();
        }
        public List<Image> imageList = new ArrayList<Image>();
    }
    /**
     * One image: an 11-byte header followed by ImageLength bytes of data.
     */
    public static class Image {

        public  int ImageNumber;
        public  int Quality;
        public  int RotationAngle;
        public  int RotationUncertainty;
        public  long ImageLength;
        /**
         * Starts empty, so a new image writes a length of zero and no data.
         */
        public byte[] ImageData = new byte[0];

        @Override
        public String toString(){
            final String nl = System.getProperty("line.separator", "\n");
            StringBuilder sb = new StringBuilder();
            sb.append("ImageNumber : ").append(this.ImageNumber).append(nl);
            sb.append("Quality : ").append(this.Quality).append(nl);
            sb.append("RotationAngle : ").append(this.RotationAngle).append(nl);
            sb.append("RotationUncertainty : ").append(this.RotationUncertainty).append(nl);
            sb.append("ImageLength : ").append(this.ImageLength).append(nl);
            sb.append("ImageData : ").append(this.ImageData == null ? 0 : this.ImageData.length).append(" bytes").append(nl);
            return sb.toString();
        }
    }

    public Header header = new Header();
    public List<SubHeader> irisList = new ArrayList<SubHeader>();

    @Override
    public String toString(){
        final String nl = System.getProperty("line.separator", "\n");
        StringBuilder sb = new StringBuilder();
        sb.append("IIR-HEADER:").append(nl)
          .append(this.header);
        sb.append("SubHeaderIIR-LIST (").append(this.irisList.size()).append(")").append(nl);
        for(SubHeader subHeader : this.irisList){
            sb.append(subHeader);
        }

        return sb.toString();
    }

    /**
     * Parses one record from the current stream position; any short read throws IOException and
     * leaves the stream partly consumed, with no partial record returned.
     */
    public static IIR readFromStream(InputStream inputStream) throws IOException {
        IIR iir = new IIR();
        // Four raw bytes, decoded with the platform default charset.
        iir.header.FormatIdentifier = new String(getBytes(4, inputStream));
        iir.header.VersionNumber = new String(getBytes(4, inputStream));
        iir.header.RecordLength = UtilHelper.byteArrayToUnsignedInt(getBytes(4, inputStream));
        iir.header.CaptureDeviceID = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
        iir.header.NumberOfSubtypes = UtilHelper.byteArrayToInt(getBytes(1, inputStream));
        iir.header.RecordHeaderLength = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
        // Two bytes unpacked into sixteen bit values; the indices used here match the array
        // writeToStream packs, where indices 0 to 6 are always zero.
        int[] bitproperties = UtilHelper.byteArrayToBitArray(getBytes(2, inputStream));
        iir.header.HorizontalOrientation = UtilHelper.bitArrayToInt(bitproperties[14], bitproperties[15]);
        iir.header.VerticalOrientation = UtilHelper.bitArrayToInt(bitproperties[12], bitproperties[13]);
        iir.header.ScanType = UtilHelper.bitArrayToInt(bitproperties[10], bitproperties[11]);
        iir.header.Occlusions = UtilHelper.bitArrayToInt(bitproperties[9]);
        iir.header.OcclusionFilling = UtilHelper.bitArrayToInt(bitproperties[8]);
        iir.header.BoundaryExtraction = UtilHelper.bitArrayToInt(bitproperties[7]);
        iir.header.IrisDiameter = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
        iir.header.ImageFormat= UtilHelper.byteArrayToInt(getBytes(2, inputStream));
        iir.header.RawImageWidth = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
        iir.header.RawImageHeight = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
        iir.header.IntensityDepth = UtilHelper.byteArrayToInt(getBytes(1, inputStream));
        iir.header.ImageTransformation = UtilHelper.byteArrayToInt(getBytes(1, inputStream));
        // ISO-8859-1 maps each byte to one character, so the 16 bytes come back unchanged when
        // written with the same charset.
        iir.header.DeviceUniqueIdentifier = new String(getBytes(16, inputStream), StandardCharsets.ISO_8859_1);
        // bytes of the record read so far, from the fixed record header on
        int headerSum = 45;

        for (int s = 0; s < iir.header.NumberOfSubtypes; s++) {
            SubHeader subHeader = new SubHeader();
            iir.irisList.add(subHeader);
            subHeader.BiometricSubtype = UtilHelper.byteArrayToInt(getBytes(1, inputStream));
            subHeader.NumberOfImages = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
            // One subtype byte plus two count bytes.
            headerSum += 3;
            for (int i = 0; i < subHeader.NumberOfImages; i++) {
                Image image = new Image();
                subHeader.imageList.add(image);
                image.ImageNumber = UtilHelper.byteArrayToInt(getBytes(2, inputStream));
                image.Quality = UtilHelper.byteArrayToInt(getBytes(1, inputStream));
                image.RotationAngle = UtilHelper.byteArrayToUnsignedInt(getBytes(2, inputStream));
                image.RotationUncertainty = UtilHelper.byteArrayToUnsignedInt(getBytes(2, inputStream));
                // Read as unsigned and kept as a long, since the four-byte length can exceed int
                // range.
                image.ImageLength = UtilHelper.byteArrayToUnsignedLong(getBytes(4, inputStream));

                // Image header: 2 number, 1 quality, 2 angle, 2 uncertainty and 4 length bytes.
                headerSum += 11;
                // clamp a declared image length that exceeds the remaining record
                if(iir.header.RecordLength - headerSum < image.ImageLength){
                    // The stored ImageLength becomes the clamped value; for RecordLength 1000,
                    // headerSum 59 and a declared 2000, 941 bytes are read. If headerSum already
                    // exceeds RecordLength the result is negative and getBytes throws IOException.
                    image.ImageLength  = iir.header.RecordLength - headerSum;
                }
                image.ImageData = getBytes(image.ImageLength, inputStream);
                // Counts the bytes actually read, which in the clamped case equals the shortened
                // length.
                headerSum += image.ImageData.length;
            }
        }
        return iir;
    }
    /**
     * Recomputes derived fields on iir itself before writing, so the caller's object ends with new
     * RecordLength, RecordHeaderLength, NumberOfSubtypes, NumberOfImages, ImageLength and possibly
     * DeviceUniqueIdentifier.
     */
    public static void writeToStream(OutputStream os, IIR iir) throws IOException {
        iir.header.RecordLength = 0;
        iir.header.RecordHeaderLength = 45;
        // Total size: with one subtype holding images of 100 and 50 bytes, RecordLength is 45 + 3
        // + 11 + 100 + 11 + 50 = 220.
        iir.header.RecordLength += iir.header.RecordHeaderLength;
        iir.header.NumberOfSubtypes = iir.irisList.size();
        for (int s = 0; s < iir.header.NumberOfSubtypes; s++) {
            SubHeader subHeader = iir.irisList.get(s);
            iir.header.RecordLength += 3;
            subHeader.NumberOfImages = subHeader.imageList.size();
            for (int i = 0; i < subHeader.NumberOfImages; i++) {
                Image image = subHeader.imageList.get(i);
                iir.header.RecordLength += 11;
                // A null data array counts as zero bytes, matching the write below that skips it.
                image.ImageLength = (image.ImageData == null ? 0 : image.ImageData.length);
                iir.header.RecordLength += image.ImageLength;
            }
        }


        // Written with the platform charset; this field, like VersionNumber, must encode to
        // exactly four bytes or every later field is shifted.
        os.write(iir.header.FormatIdentifier.getBytes());
        os.write(iir.header.VersionNumber.getBytes());
        os.write(UtilHelper.longToByteArray(iir.header.RecordLength, 4));
        os.write(UtilHelper.intToByteArray(iir.header.CaptureDeviceID, 2));
        os.write(UtilHelper.intToByteArray(iir.header.NumberOfSubtypes, 1));
        os.write(UtilHelper.intToByteArray(iir.header.RecordHeaderLength, 2));
        int[] ho = UtilHelper.intToBitArray(iir.header.HorizontalOrientation, 2);
        int[] vo = UtilHelper.intToBitArray(iir.header.VerticalOrientation, 2);
        int[] st = UtilHelper.intToBitArray(iir.header.ScanType, 2);
        int[] oc = UtilHelper.intToBitArray(iir.header.Occlusions, 1);
        int[] of = UtilHelper.intToBitArray(iir.header.OcclusionFilling, 1);
        int[] be = UtilHelper.intToBitArray(iir.header.BoundaryExtraction, 1);
        // Packs the fields into sixteen bit positions, the inverse of the indices readFromStream
        // reads: boundary extraction at 7, filling at 8, occlusions at 9, scan type at 10-11,
        // vertical at 12-13, horizontal at 14-15.
        int[] bitproperties = new int[]{0, 0, 0, 0, 0, 0, 0, be[0], of[0], oc[0], st[0], st[1], vo[0], vo[1], ho[0], ho[1]};
        os.write(UtilHelper.bitArrayToByteArray(bitproperties));
        os.write(UtilHelper.intToByteArray(iir.header.IrisDiameter, 2));
        os.write(UtilHelper.intToByteArray(iir.header.ImageFormat, 2));
        os.write(UtilHelper.intToByteArray(iir.header.RawImageWidth, 2));
        os.write(UtilHelper.intToByteArray(iir.header.RawImageHeight, 2));
        os.write(UtilHelper.intToByteArray(iir.header.IntensityDepth, 1));
        os.write(UtilHelper.intToByteArray(iir.header.ImageTransformation, 1));

        // An identifier shorter than 16 bytes is padded with zero bytes, so "ABC" becomes three
        // bytes and thirteen zeros; a null or empty one becomes sixteen '0' characters.
        if(iir.header.DeviceUniqueIdentifier != null && !iir.header.DeviceUniqueIdentifier.isEmpty()){
            byte[] duid = iir.header.DeviceUniqueIdentifier.getBytes(StandardCharsets.ISO_8859_1);
            if(duid.length < 16){
                byte[] empty = new byte[16];
                Arrays.fill(empty, (byte)0);
                System.arraycopy(duid, 0, empty, 0, duid.length);
                iir.header.DeviceUniqueIdentifier = new String(empty, StandardCharsets.ISO_8859_1);
            }
        } else {
            iir.header.DeviceUniqueIdentifier = "0000000000000000";
        }
        // Only the first 16 bytes are written, so a longer identifier is cut off; the padding
        // above keeps shorter ones from failing here.
        os.write(iir.header.DeviceUniqueIdentifier.getBytes(StandardCharsets.ISO_8859_1), 0, 16);
        // Second pass writes the blocks in the same order and with the same counts used to compute
        // RecordLength.
        for (int s = 0; s < iir.header.NumberOfSubtypes; s++) {
            SubHeader subHeader = iir.irisList.get(s);
            os.write(UtilHelper.intToByteArray(subHeader.BiometricSubtype, 1));
            os.write(UtilHelper.intToByteArray(subHeader.NumberOfImages, 2));
            for (int i = 0; i < subHeader.NumberOfImages; i++) {
                Image image = subHeader.imageList.get(i);
                os.write(UtilHelper.intToByteArray(image.ImageNumber, 2));
                os.write(UtilHelper.intToByteArray(image.Quality, 1));
                os.write(UtilHelper.intToByteArray(image.RotationAngle, 2));
                os.write(UtilHelper.intToByteArray(image.RotationUncertainty, 2));
                os.write(UtilHelper.longToByteArray(image.ImageLength, 4));
                if (image.ImageData != null) {
                    os.write(image.ImageData);
                }
            }
        }
    }

    /**
     * Expects all nb bytes from a single read call; fewer, including -1 at end of stream, throws
     * IOException.
     */
    private static byte[] getBytes(int nb, InputStream is) throws IOException {
        byte[] data = new byte[nb];
        // A stream at its end answers -1 even to an empty read, so nothing is read for length 0.
        int r = nb == 0 ? 0 : is.read(data);
        if (r != nb) {
            throw new IOException("read less bytes than expected");
        }
        return data;
    }
    /**
     * Negative lengths are rejected; lengths below Integer.MAX_VALUE are read, and larger ones
     * throw RuntimeException.
     */
    private static byte[] getBytes(long nb, InputStream is) throws IOException {
        if(nb < 0){
            throw new IOException("invalid length: " + nb);
        }
        if(nb < Integer.MAX_VALUE){
            return readFully(nb, is);
        }
        throw new RuntimeException("not implemented yet");
    }
    /**
     * Up to 64 KiB goes through one read call; larger lengths loop, accepting partial reads, until
     * every byte is collected or the stream ends.
     */
    private static byte[] readFully(long nb, InputStream is) throws IOException {
        final int chunk = 65536;
        if(nb <= chunk){
            return getBytes((int)nb, is);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        long remaining = nb;
        while(remaining > 0){
            // Caps each read at what is left: for nb 70000, if the first read fills the buffer,
            // the next asks for 4464 bytes.
            int n = is.read(buf, 0, (int)Math.min(buf.length, remaining));
            if(n < 0){
                throw new IOException("read less bytes than expected");
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
