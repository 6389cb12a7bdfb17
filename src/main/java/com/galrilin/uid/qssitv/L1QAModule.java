package com.galrilin.uid.qssitv;

import com.identix.uidai.cbeff.ImageStruct;
import com.identix.uidai.cbeff.IrisImageStruct;
import com.galrilin.sdk.foundation.Blob;
import com.galrilin.sdk.foundation.CustomException;
import com.galrilin.sdk.foundation.FingerprintPosition;
import com.galrilin.sdk.foundation.FingerprintSegmentor;
import com.galrilin.sdk.foundation.FingerprintSegmentor.FingerprintSegmentOutput;
import com.galrilin.sdk.foundation.IdRecord;
import com.galrilin.sdk.foundation.Image;
import com.galrilin.sdk.foundation.ImageCollection;
import com.galrilin.sdk.foundation.ImageDescriptor;
import com.galrilin.sdk.foundation.LandmarkList;
import com.galrilin.sdk.foundation.Point;
import com.galrilin.sdk.foundation.StandardFaceImageGenerator;
import com.galrilin.sdk.foundation.TemplateGenerator;
import com.galrilin.sdk.foundation.Types;
import com.galrilin.sdk.foundation.Types.Algorithm;
import com.galrilin.sdk.foundation.Types.FingerPalmImpressionType;
import com.galrilin.sdk.foundation.Types.ImageChannelSequence;
import com.galrilin.sdk.foundation.Types.ImageDataOrder;
import com.galrilin.sdk.foundation.Types.ImageFormat;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.LandmarkType;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.QualityCheckType;
import com.galrilin.sdk.foundation.Types.QualityProfile;
import com.galrilin.sdk.foundation.Types.StandardFaceImageGenerationMode;
import com.galrilin.sdk.foundation.Types.StandardFaceImageType;
import com.galrilin.sdk.foundation.Types.StandardTemplateType;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;
import com.galrilin.sdk.foundation.WriteImageDescriptor;
import com.galrilin.uid.iso19794_2011.IIR_2011;
import com.galrilin.uid.iso19794_2011.IIR_2011.QualityBlock;
import com.galrilin.uid.iso19794_2011.IIR_2011.RepresentationHeader;
import com.galrilin.uid.qssitv.util.Util;

import helper.UtilHelper;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.FingerSegment;
import in.gov.uidai.qssitv.model.FingerprintQSS;
import in.gov.uidai.qssitv.model.FingerprintQualityAttribute;
import in.gov.uidai.qssitv.model.IrisImageFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * This class is responsible for ALL interactions with the L1 foundation SDK.
 *
 */
public class L1QAModule {

        // The modality we're initialized for
        private Modality modality = Modality.Unknown;

        private QualityProfile qProfile = QualityProfile.NoChecks;

        /**
         * This instance is used for all useful operations requested by l1qa
         */
        private TemplateGenerator templateCreation = null;

        /**
         * Only required for segmentation of finger- and palmprint slaps
         */
        private FingerprintSegmentor fpSeg = null;

        /**
         * Only required for the creation of standard face images
         */
        private StandardFaceImageGenerator faceSic = null;

        private Logger L1_LOGGER;

        private int qssInstanceNumber;
        private String qssInstanceIdentifier;

        /**
         * Initializes the template generator (and the segmentor or face image
         * generator where the modality needs one).
         *
         * @param modality
         *            Modality for which the L1QAModule instance is initialized.
         * @param qProfile
         *            Default quality profile used for processing.
         * @param L1_LOGGER
         *            Logger for tracing and debugging stuff
         * @param qssInstanceNumber instance-number, for pretty printing
         */
        public L1QAModule(Modality modality, QualityProfile qProfile, Logger L1_LOGGER, int qssInstanceNumber) {
                this.L1_LOGGER = L1_LOGGER;
                this.qssInstanceNumber = qssInstanceNumber;
                this.qssInstanceIdentifier = "QSSEngine-"+this.qssInstanceNumber;

                try {

                        // What modality are we address?
                        this.modality = modality;
                        this.qProfile = qProfile;
                        String templateCreationId = null;
                        switch (modality) {

                        case Fingerprint:
                                templateCreationId = "finger_UID";
                                fpSeg = new FingerprintSegmentor();
                                break;

                        case Face:
                                templateCreationId = "face_UID";
                                faceSic = new StandardFaceImageGenerator(StandardFaceImageGenerationMode.FaceIso);
                                break;
                        case Iris:
                                templateCreationId = "iris_default";
                                break;

                        default:
                                this.L1_LOGGER.fatal(this.qssInstanceIdentifier
                                                + ", Failed Initializing TC. Unsupported modality: " + modality.name()
                                                + ".");
                                return;
                        }

                        // Used for all template creation requests of this instance
                        this.templateCreation = new TemplateGenerator(templateCreationId);

                } catch (Exception e) {
                        this.L1_LOGGER.fatal(this.qssInstanceIdentifier + ", Failed Initializing TC for : "
                                        + modality.name(), e);
                }
        }

        /**
         * Segments a slap image and returns the segmented finger images
         * @param image the input image
         * @param instance the input instance
         * @param missingFingers fingers to be excluded from segmentation
         * @return a Map of finger position and the corresponding segmented image (JPEG2000), or null on error
         */
        public Map<Instance, byte[]> segmentImage(Image image, Instance instance, List<BiometricPosition> missingFingers) {
                Map<Instance, byte[]> segmentedImages = new HashMap<Instance, byte[]>();
                
                WriteImageDescriptor writeImageDesc = new WriteImageDescriptor();
                Blob blob = null;
                
                Image[] segImages = null;
                FingerprintPosition[] segPositions = null;
                ImageDescriptor descriptor = null;
                try {
                        L1_LOGGER.debug(qssInstanceIdentifier + ", missingFingers : " + missingFingers);

                        // A lot of parameters are required to handle a segmentation request. Hand them over within 
                        // an ImageDescriptor. 
                        descriptor = new ImageDescriptor(Modality.Fingerprint);
                        descriptor.setDPI(500);
                        descriptor.setInstance(instance);
                        descriptor.setImpressionType(FingerPalmImpressionType.FingerImpressionLivePlain);
                        descriptor.setFingerPalmRotationTolerance(45);
                        descriptor.setQualityProfile(QualityProfile.FingerSlapChecks);

                        // Do the processing
                        int numFingers = 4;
                        if (instance == Instance.FingerPlainThumbs) {
                                numFingers = 2;
                        }
                        if (missingFingers != null && missingFingers.size() > 0) {
                                numFingers -= missingFingers.size();
                        }
                        
                        // Define the target DPI for that frame of segmented images
                        int outputDpi = 500;
                        Instance[] missingPositions = null;
                        
                        // May define those fingers that are missing and that shall be excluded from segmentation
                        missingPositions = new Instance[0];
                        if (missingFingers != null && missingFingers.size() > 0) {
                                missingPositions = new Instance[missingFingers.size()];
                                for (int i = 0; i < missingFingers.size(); i++) {
                                        if (missingFingers.get(i) == BiometricPosition.LEFT_INDEX) {
                                                missingPositions[i] = Instance.FingerLeftIndex;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_MIDDLE) {
                                                missingPositions[i] = Instance.FingerLeftMiddle;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_RING) {
                                                missingPositions[i] = Instance.FingerLeftRing;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_LITTLE) {
                                                missingPositions[i] = Instance.FingerLeftLittle;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_THUMB) {
                                                missingPositions[i] = Instance.FingerLeftThumb;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_INDEX) {
                                                missingPositions[i] = Instance.FingerRightIndex;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_MIDDLE) {
                                                missingPositions[i] = Instance.FingerRightMiddle;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_RING) {
                                                missingPositions[i] = Instance.FingerRightRing;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_LITTLE) {
                                                missingPositions[i] = Instance.FingerRightLittle;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_THUMB) {
                                                missingPositions[i] = Instance.FingerRightThumb;
                                        }
                                }
                                if (missingPositions[0] == null) {
                                        missingPositions = new Instance[0];
                                }
                        }
                        
                        // Segment ...
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Segmenting the Slap : ");
                        
                        FingerprintSegmentOutput segOutput = fpSeg.segment(image, descriptor, outputDpi,
                                        missingPositions);
                        
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Done Segmenting : ");
                        
                        // Propagate results
                        segImages = segOutput.getSlapImages();
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Number of segmented images : " + segImages.length);
                        // Get finger positions from within the resulting segments
                        segPositions = segOutput.getFingerprintPositions();
                        // The segmentation result is no longer required after
                        // generating the necessary information
                        descriptor.dispose();
                        descriptor = null;

                        // Write the segmented images to blob ...

                        for (int i = 0; i < segOutput.getNumFinger(); i++) {

                                // Skip segments without image content
                                try {
                                        segImages[i].getWidth();
                                } catch (CustomException cexc) {
                                        L1_LOGGER.trace(this.qssInstanceIdentifier + ", no segment-info for segment number " + i);
                                        continue;
                                }
                                // We have a valid slap segment

                                blob = segImages[i].writeToBlob(ImageFormat.Jpeg2000, writeImageDesc);
                                segmentedImages.put(segPositions[i].getInstance(), blob.getData());
                                blob.dispose();
                                blob = null;
                                // Cleanup
                                segImages[i].dispose();
                                segPositions[i].dispose();
                        }
                        
                        return segmentedImages;
                } catch (CustomException ex) {
                        L1_LOGGER.error("",ex);
                } finally {
                        // Cleanup
                        if (writeImageDesc != null) {
                                writeImageDesc.dispose();
                        }
                        if (blob != null) {
                                blob.dispose();
                        }

                        if (segImages != null) {
                                for (Image segImage : segImages) {
                                        if (segImage != null) {
                                                segImage.dispose();
                                        }
                                }
                        }
                        if (segPositions != null) {
                                for (FingerprintPosition pos : segPositions) {
                                        if (pos != null) {
                                                pos.dispose();
                                        }
                                }
                        }
                        if (descriptor != null) {
                                descriptor.dispose();
                        }
                }

                return null;
                
        }
        
        /**
         * Do a segmentation cycle for a single finger position: the slap of the
         * corresponding hand is segmented with all other fingers marked as missing.
         *
         * This method returns a list of ImageDescriptor where the first entry is
         * the segmented slap descriptor, the second (if present) the descriptor of
         * the best finger extracted. Returns null on error.
         *
         * @param image for analysis
         * @param instance for which the image has been obtained 
         * @param overallQuality list receiving the quality of the best finger
         * @param fingerprintQuality reference to finger quality object ...
         * @return the list of image descriptors, or null
         */

        public List<ImageDescriptor> processSingleFingerImage(Image image, Instance instance, List<Integer> overallQuality, FingerprintQSS fingerprintQuality) {
                String executionStep = "processSingleFingerImage begin.";

                List<ImageDescriptor> retList = new ArrayList<ImageDescriptor>();
                List<Instance> missingList = new ArrayList<Instance>();

                // Reduce instance from finger, to left_slap/right_slap'ish form
                Instance handInstance = Instance.Unknown;
                if (instance == Instance.FingerLeftThumb || instance == Instance.FingerPlainLeftThumb) {
                        missingList.add(Instance.FingerRightThumb);
                        handInstance = Instance.FingerPlainThumbs;
                } else if (instance == Instance.FingerRightThumb || instance == Instance.FingerPlainRightThumb) {
                        missingList.add(Instance.FingerLeftThumb);
                        handInstance = Instance.FingerPlainThumbs;
                } else if (instance == Instance.FingerLeftIndex || instance == Instance.FingerLeftMiddle
                                || instance == Instance.FingerLeftRing || instance == Instance.FingerLeftLittle) {
                        missingList.add(Instance.FingerLeftIndex);
                        missingList.add(Instance.FingerLeftMiddle);
                        missingList.add(Instance.FingerLeftRing);
                        missingList.add(Instance.FingerLeftLittle);
                        missingList.remove(instance);
                        handInstance = Instance.FingerPlainLeftSlap;
                } else if (instance == Instance.FingerRightIndex || instance == Instance.FingerRightMiddle
                                || instance == Instance.FingerRightRing || instance == Instance.FingerRightLittle) {
                        missingList.add(Instance.FingerRightIndex);
                        missingList.add(Instance.FingerRightMiddle);
                        missingList.add(Instance.FingerRightRing);
                        missingList.add(Instance.FingerRightLittle);
                        missingList.remove(instance);
                        handInstance = Instance.FingerPlainRightSlap;
                }
                if (handInstance == Instance.Unknown) {
                        L1_LOGGER.warn(qssInstanceIdentifier + ", segmentSingleImage called with non valid instance : "
                                        + instance);
                        overallQuality.add(5);
                        return null;
                }

                // We will populate before return, ref on fingerPrint
                FingerSegment segment = null;

                // We need a whole bunch of image-descriptors
                ImageDescriptor descriptor = null;
                // Descriptor to configure quality check for a single finger ...
                ImageDescriptor singleDescriptor = null;
                // Results of processing
                ImageDescriptor resultImageDesc = null;
                // Descriptor for writing images ...
                WriteImageDescriptor writeImageDesc = new WriteImageDescriptor();
                // Array of segmented images
                Image[] segImages = null;
                // Record receiving the created templates
                IdRecord idRecord = null;
                // This is the imageCollection that is fed into template creation
                ImageCollection imageCollection = null;
                // An array of finger-locations of segmented fingers
                FingerprintPosition[] fingerPrintPositionArray = null;
                // Segmentation output will be populated by ...
                FingerprintSegmentOutput segOutput = null;
                Blob blob = null;

                try {

                        // Configure params
                        // ================
                        executionStep = "Prepare image descriptor for slap segmentation.";
                        // A lot of parameters are required to handle a
                        // segmentation request. Hand them over within
                        // an ImageDescriptor.
                        descriptor = new ImageDescriptor(Modality.Fingerprint);
                        descriptor.setDPI(500);
                        descriptor.setInstance(handInstance);
                        descriptor.setImpressionType(FingerPalmImpressionType.FingerImpressionLivePlain);
                        descriptor.setFingerPalmRotationTolerance(45);
                        descriptor.setQualityProfile(QualityProfile.FingerSlapChecks);

                        // Define the target DPI for that frame of segmented images
                        int outputDpi = 500;

                        // Do segmentation
                        // ================
                        executionStep = "Do slap segmentation.";
                        segOutput = fpSeg.segment(image, descriptor, outputDpi, missingList.toArray(new Instance[0]));
                        // Get finger positions from within the resulting segments
                        executionStep = "Get slap segmentation results.";
                        fingerPrintPositionArray = segOutput.getFingerprintPositions();
                        segImages = segOutput.getSlapImages();

                        retList.add(descriptor);

                        // Store the handedness as attribute
                        if (fingerprintQuality != null) {
                                fingerprintQuality.setHandedness(segOutput.getHandedness());
                       }

                        // Write the the best segmented image to blob, adding quality information as desired ...
                        // ===================================================================================
                        executionStep = "Process segment info.";
                        if (segOutput.getNumFinger() > 0) {

                                int[] segQuality = segOutput.getFingerQuality();

                                // Pick the best segmented finger quality available
                                int bestIndex = 0;
                                int bestNistClass = 1000;
                                for (int idx = 0; idx < segQuality.length; idx++) {
                                        int q = segQuality[idx];
                                        // Quality 0 means not available
                                        if (q != 0 && q < bestNistClass) {
                                                bestNistClass = q;
                                                bestIndex = idx;
                                        }
                                }

                                // Ensure the fingerprint position has a minimum size in both dimensions
                                
                                Point pLB = fingerPrintPositionArray[bestIndex].getLeftBottom();
                                Point pRB = fingerPrintPositionArray[bestIndex].getRightBottom();
                                Point pLT = fingerPrintPositionArray[bestIndex].getLeftTop();
                                Point pRT = fingerPrintPositionArray[bestIndex].getRightTop();
                                int minY = Math.min(pLT.getY().intValue(), pRT.getY().intValue());
                                int maxY = Math.max(pLB.getY().intValue(), pRB.getY().intValue());
                                int minX = Math.min(pLT.getX().intValue(), pLB.getX().intValue());
                                int maxX = Math.max(pRT.getX().intValue(), pRB.getX().intValue());
                                int segWidth = maxX - minX;
                                int segHeight = maxY - minY;
                                if ((segWidth < 20) || (segHeight < 20)) {
                                        // A segmentation without image content fails ...
                                        overallQuality.add(5);
                                        return retList;
                                }

                                // Get the quality of the finger image ...
                                overallQuality.add(segQuality[bestIndex]);

                                segment = new FingerSegment();
                                segment.setBottomLeft(new java.awt.Point(pLB.getX().intValue(), pLB.getY().intValue()));
                                segment.setBottomRight(new java.awt.Point(pRB.getX().intValue(), pRB.getY().intValue()));
                                segment.setTopLeft(new java.awt.Point(pLT.getX().intValue(), pLT.getY().intValue()));
                                segment.setTopRight(new java.awt.Point(pRT.getX().intValue(), pRT.getY().intValue()));
                                // Set the finger position
                                segment.setFingerPosition(convertToBiometricPosition(instance));

                                // We have a valid slap segment, write to image
                                blob = segImages[bestIndex].writeToBlob(ImageFormat.Jpeg2000, writeImageDesc);
                                segment.setImage(blob.getData());
                                // Set the quality, too
                                segment.setQuality(segQuality[bestIndex]);

                                // Propagate the data ...
                                if (fingerprintQuality != null) {
                                        fingerprintQuality.getFingerSegments().add(segment);
                                }

                                executionStep = "Perform single finger quality checks.";
                                if (segQuality[bestIndex] != 0) {

                                        // Do quality-checks on the best finger
                                        // ====================================
                                        // Segmented finger is 500dpi ...
                                        singleDescriptor = new ImageDescriptor(Modality.Fingerprint);
                                        singleDescriptor.setDPI(500);
                                        // Set membership ...
                                        singleDescriptor.setInstance(instance);
                                        singleDescriptor.setImpressionType(FingerPalmImpressionType.FingerImpressionLivePlain);
                                        singleDescriptor.setFingerPalmRotationTolerance(45);
                                        singleDescriptor.setQualityProfile(QualityProfile.FingerChecksA);

                                        imageCollection = new ImageCollection();
                                        // put the image into the collection ...
                                        // we determine the id of the sample,
                                        // here 1 as we don't need a real one
                                        long sampleId = 1;
                                        // Store the image
                                        imageCollection.addImage(sampleId, segImages[bestIndex], singleDescriptor);
                                        // Create the template out of the collection ...
                                        idRecord = templateCreation.createTemplates(imageCollection,
                                                        TemplateCreationType.Gallery, 0, 0);

                                        // Get the descriptors-copy of that
                                        // template to get the result-codes ...
                                        resultImageDesc = imageCollection.getImageDescriptor(this.modality, instance,
                                                        sampleId);

                                        retList.add(resultImageDesc);

                                }
                        } else {
                                // There is no valid segment.
                                overallQuality.add(5);
                        }

                        return retList;

                } catch (CustomException ex) {
                        this.L1_LOGGER.error(this.qssInstanceIdentifier + ", " + "ExecutionStep: '" + executionStep
                                        + "': Exception caught: " + ex);
                        if (descriptor != null) {
                                descriptor.dispose();
                        }
                        if (resultImageDesc != null) {
                                resultImageDesc.dispose();
                        }

                        // Report the failure through overallQuality as well
                        overallQuality.add(5);
                } finally {

                        // Cleanup
                        if (writeImageDesc != null) {
                                writeImageDesc.dispose();
                        }
                        if (blob != null) {
                                blob.dispose();
                        }

                        if (segImages != null) {
                                for (int i = 0; i < segImages.length; i++) {
                                        if (segImages[i] != null) {
                                                segImages[i].dispose();
                                        }
                                }
                        }
                        if (fingerPrintPositionArray != null) {
                                for (int i = 0; i < fingerPrintPositionArray.length; i++) {
                                        if (fingerPrintPositionArray[i] != null) {
                                                fingerPrintPositionArray[i].dispose();
                                        }
                                }
                        }
                        if (singleDescriptor != null) {
                                singleDescriptor.dispose();
                        }
                        if (imageCollection != null) {
                                imageCollection.dispose();
                        }
                        if (idRecord != null) {
                                idRecord.dispose();
                        }
                }

                return null;
        }

        /**
        * Do a segmentation cycle based on the provided slap image.
        *
        * This method returns a list of imagedescriptors with quality values
        * of a segmentation process
        *
        * @param image for analysis
        * @param instance for which the image has been obtained 
        * @param overallQuality vector receiving the quality of each segmented finger
        * @param fingerprintQuality reference to finger quality object ...
        * @param missingFingers list of missing positions
        * @return a List of ImageDescriptor where the first entry is the slap, and all subsequent entries are a segment, or null on error
        */
        public List<ImageDescriptor> processMultiImage(Image image, Instance instance, Vector<Integer> overallQuality, FingerprintQSS fingerprintQuality, List<BiometricPosition> missingFingers) {
                List<ImageDescriptor> retList = new ArrayList<ImageDescriptor>();

                WriteImageDescriptor writeImageDesc = new WriteImageDescriptor();
                // The input guy
                ImageDescriptor descriptor = null;
                // Segmentations, guys
                FingerprintPosition[] segPositions = null;

                // Collection fed into template creation
                ImageCollection imageCollection = null;
                // The temporary image used as segmentation output.
                Image[] segImages = null;
                // The IdRecord is required for the template-creation function
                IdRecord idRecord = null;
                // A descriptor summing up information about the segment, when creating template
                ImageDescriptor singleDescriptor = null;

                String executionStep = "processMultiImage begin.";

                try {
                        L1_LOGGER.debug(qssInstanceIdentifier + ", missingFingers : " + missingFingers);

                        // Configure params
                        // ================
                        executionStep = "Prepare image descriptor for slap segmentation.";
                        // A lot of parameters are required to handle a segmentation request. Hand them over within
                        // an ImageDescriptor.
                        descriptor = new ImageDescriptor(Modality.Fingerprint);
                        descriptor.setDPI(500);
                        descriptor.setInstance(instance);
                        descriptor.setImpressionType(FingerPalmImpressionType.FingerImpressionLivePlain);
                        descriptor.setFingerPalmRotationTolerance(45);
                        descriptor.setQualityProfile(QualityProfile.FingerSlapChecks);

                        // Define the target DPI for that frame of segmented images
                        int outputDpi = 500;

                        // May define those fingers that are missing and that shall be excluded from segmentation
                        Instance[] missingPositions = null;
                        missingPositions = new Instance[0];
                        if (missingFingers != null && missingFingers.size() > 0) {
                                missingPositions = new Instance[missingFingers.size()];
                                for (int i = 0; i < missingFingers.size(); i++) {
                                        if (missingFingers.get(i) == BiometricPosition.LEFT_INDEX) {
                                                missingPositions[i] = Instance.FingerLeftIndex;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_MIDDLE) {
                                                missingPositions[i] = Instance.FingerLeftMiddle;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_RING) {
                                                missingPositions[i] = Instance.FingerLeftRing;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_LITTLE) {
                                                missingPositions[i] = Instance.FingerLeftLittle;
                                        } else if (missingFingers.get(i) == BiometricPosition.LEFT_THUMB) {
                                                missingPositions[i] = Instance.FingerLeftThumb;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_INDEX) {
                                                missingPositions[i] = Instance.FingerRightIndex;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_MIDDLE) {
                                                missingPositions[i] = Instance.FingerRightMiddle;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_RING) {
                                                missingPositions[i] = Instance.FingerRightRing;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_LITTLE) {
                                                missingPositions[i] = Instance.FingerRightLittle;
                                        } else if (missingFingers.get(i) == BiometricPosition.RIGHT_THUMB) {
                                                missingPositions[i] = Instance.FingerRightThumb;
                                        }
                                }
                                if (missingPositions[0] == null) {
                                        missingPositions = new Instance[0];
                                }
                        }

                        // Do segmentation
                        // ================
                        executionStep = "Do slap segmentation.";
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Segmenting the Slap :");
                        
                        FingerprintSegmentOutput segOutput = fpSeg.segment(image, descriptor, outputDpi, missingPositions);
                        
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Done Segmenting :");

                        // Get finger positions from within the resulting segments
                        executionStep = "Get slap segmentation results.";

                        // Disposed below
                        segImages = segOutput.getSlapImages();
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Number of segmented images : " + segImages.length);
                        segPositions = segOutput.getFingerprintPositions();
                        int[] segQuality = segOutput.getFingerQuality();
                        // We intentionally dispose <<descriptor>> not now ...
                        retList.add(descriptor);

                        for (int d : segQuality) {
                                overallQuality.add(d);
                        }

                        if (fingerprintQuality != null) {
                                fingerprintQuality.setHandedness(segOutput.getHandedness());
                        }

                        // Write the segmented images to blob, adding quality information as desired ...
                        // ==============================================================================

                        executionStep = "Process segment info.";

                        for (int i = 0; i < segOutput.getNumFinger(); i++) {

                                // The image positions we're interested in ...
                                // Buffer each location for each image processed
                                executionStep = "Process segment info.";

                                Integer leftTopX;
                                Integer leftTopY;
                                Integer leftBottomX;
                                Integer leftBottomY;
                                Integer rightTopX;
                                Integer rightTopY;
                                Integer rightBottomX;
                                Integer rightBottomY;
                                // Instance of the segmentation
                                Instance segInstance;

                                // Get location of that object

                                segInstance = segPositions[i].getInstance();
                                leftTopX = segPositions[i].getLeftTop().getX();
                                leftTopY = segPositions[i].getLeftTop().getY();
                                leftBottomX = segPositions[i].getLeftBottom().getX();
                                leftBottomY = segPositions[i].getLeftBottom().getY();
                                rightTopX = segPositions[i].getRightTop().getX();
                                rightTopY = segPositions[i].getRightTop().getY();
                                rightBottomX = segPositions[i].getRightBottom().getX();
                                rightBottomY = segPositions[i].getRightBottom().getY();

                                // We have results, prepare to add 'em to the descriptor
                                // =====================================================
                                executionStep = "Add segment info.";

                                // The segments are added if requested

                                if (fingerprintQuality != null) {
                                        // Include the info into the propagated descriptor
                                        FingerSegment fingerSegment = new FingerSegment();
                                        fingerSegment.setQuality(segQuality[i]);

                                        // Set the finger position
                                        fingerSegment.setFingerPosition(convertToBiometricPosition(segInstance));
                                        fingerSegment.setTopLeft(new java.awt.Point(leftTopX.intValue(), leftTopY.intValue()));
                                        fingerSegment.setTopRight(new java.awt.Point(rightTopX.intValue(), rightTopY.intValue()));
                                        fingerSegment.setBottomLeft(new java.awt.Point(leftBottomX.intValue(), leftBottomY.intValue()));
                                        fingerSegment.setBottomRight(new java.awt.Point(rightBottomX.intValue(), rightBottomY.intValue()));

                                        // Skip segments without image content
                                        try {
                                                segImages[i].getHeight();
                                        } catch (CustomException cexc) {
                                                L1_LOGGER.trace(this.qssInstanceIdentifier + ", no segment-info for segment number " + i);
                                                continue;
                                        }

                                        Blob blob = segImages[i].writeToBlob(ImageFormat.Jpeg2000, writeImageDesc);
                                        fingerSegment.setImage(blob.getData());
                                        blob.dispose();

                                        fingerprintQuality.getFingerSegments().add(fingerSegment);
                                }

                                // When we have a single segmented finger then do check its quality
                                // =================================================================
                                executionStep = "Perform single finger quality checks.";

                                if (segOutput.getNumFinger() == 1) {

                                        // Segmented finger is 500dpi ...
                                        singleDescriptor = new ImageDescriptor(Modality.Fingerprint);
                                        singleDescriptor.setDPI(500);
                                        singleDescriptor.setInstance(segInstance);
                                        singleDescriptor.setImpressionType(FingerPalmImpressionType.FingerImpressionLivePlain);
                                        singleDescriptor.setFingerPalmRotationTolerance(45);
                                        singleDescriptor.setQualityProfile(QualityProfile.FingerSlapChecks);
                                        // This will populate the descriptor
                                        fpSeg.checkQuality(segImages[i], singleDescriptor);

                                        // The single image-descriptor replaces the slap-descriptor
                                        retList.get(0).dispose();
                                        retList.set(0, singleDescriptor);
                                        // retList holds it now, so the cleanup below must not dispose it
                                        singleDescriptor = null;

                                }

                                // When the finger quality is available, create a template ...
                                if (segQuality[i] != 0) {

                                        // Segmented finger is 500dpi ...
                                        singleDescriptor = new ImageDescriptor(Modality.Fingerprint);
                                        singleDescriptor.setDPI(500);
                                        // Set membership ...
                                        singleDescriptor.setInstance(segInstance);
                                        singleDescriptor
                                                        .setImpressionType(FingerPalmImpressionType.FingerImpressionLivePlain);
                                        singleDescriptor.setFingerPalmRotationTolerance(45);
                                        singleDescriptor.setQualityProfile(QualityProfile.FingerChecksA);
                                        imageCollection = new ImageCollection();
                                        // put the image into the collection ...
                                        // we determine the id of the sample,
                                        // here 1 as we don't need a real one
                                        long sampleId = 1;
                                        // Store the image
                                        imageCollection.addImage(sampleId, segImages[i], singleDescriptor);
                                        // Create the template out of the collection ...
                                        idRecord = templateCreation.createTemplates(imageCollection,
                                                        TemplateCreationType.Gallery, 0, 0);

                                        // Get the descriptors-copy of that template
                                        // to get the result-codes ...
                                        ImageDescriptor resultImageDesc = imageCollection.getImageDescriptor(
                                                        this.modality, segInstance, sampleId);

                                        // We merely use the seg descriptor for output
                                        retList.add(resultImageDesc);

                                        // We don't need those any more
                                        singleDescriptor.dispose();
                                        imageCollection.dispose();
                                        idRecord.dispose();

                                }
                        }

                        // Cleanup (release allocated stuff)
                        for (int i = 0; i < segImages.length; i++) {
                                segImages[i].dispose();
                                segPositions[i].dispose();
                        }

                        return retList;

                } catch (CustomException ex) {
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", " + "ExecutionStep: '" + executionStep
                                        + "': Exception caught: " + ex);

                        for (ImageDescriptor desc : retList) {
                                if (desc != null) {
                                        desc.dispose();
                                }
                        }
                        return null;
                } finally {

                        // Cleanup
                        if (writeImageDesc != null) {
                                writeImageDesc.dispose();
                        }
                        if (segPositions != null) {
                                for (FingerprintPosition pos : segPositions) {
                                        if (pos != null) {
                                                pos.dispose();
                                        }
                                }
                        }
                        if (segImages != null) {
                                for (Image segImage : segImages) {
                                        if (segImage != null) {
                                                segImage.dispose();
                                        }
                                }
                        }
                        // We don't need those any more
                        if (imageCollection != null) {
                                imageCollection.dispose();
                        }
                        if (idRecord != null) {
                                idRecord.dispose();
                        }
                        if (singleDescriptor != null) {
                                singleDescriptor.dispose();
                        }
                }
        }

        /**
         *
         * @param image
         *            The image to be processed
         * @param instance
         *            The instance for which this image applies. May be face
         *            frontal, finger_plain etc ...
         * @param manualLandMarks
         *            Possible set of manual landmarks in order to enable
         *            manual-auto-mode
         * @param qualityProfile
         *            Quality profile to use instead of the default one, may be null
         * @return the resulting image descriptor, or null on error
         */
        public ImageDescriptor processImage(Image image, Instance instance, LandmarkList manualLandMarks,
                        QualityProfile qualityProfile) {
                ImageDescriptor imageDescriptor = null;
                ImageCollection imageCollection = null;
                IdRecord idRecord = null;
                ImageDescriptor resultImageDesc = null;

                try {

                        // A lot of parameters are required to handle a quality request request. Hand them over within an ImageDescriptor.
                        imageDescriptor = new ImageDescriptor(modality);
                        imageDescriptor.setInstance(instance);

                        // In case of manualAutoPreModes used
                        if (manualLandMarks != null) {

                                imageDescriptor.setManualLandmarkList(manualLandMarks);

                        }

                        if (qualityProfile != null) {

                                imageDescriptor.setQualityProfile(qualityProfile);

                        } else {

                                // Fall back to the configured profile
                                imageDescriptor.setQualityProfile(qProfile);
                        }
                        // 500 dpi ...
                        imageDescriptor.setDPI(500);

                        imageCollection = new ImageCollection();
                        // put the image into the collection ...
                        // we determine the id of the sample,
                        // here 1 as we don't need a real one
                        long sampleId = 1;
                        // Store image
                        imageCollection.addImage(sampleId, image, imageDescriptor);

                        // Create the template out of the collection ...
                        long personId = 0;
                        idRecord = templateCreation.createTemplates(imageCollection, TemplateCreationType.Gallery,
                                        personId, personId);

                        // Get the descriptors-copy of that template
                        // to get the result-codes ...
                        resultImageDesc = imageCollection.getImageDescriptor(modality, instance, sampleId);

                        // Returned, and will be closed by caller!
                        return resultImageDesc;

                } catch (Exception e) {
                        // Log it and return null
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", error processing image", e);
                        if (resultImageDesc != null) {
                                resultImageDesc.dispose();
                        }
                } finally {
                        // We're done with that
                        if (imageDescriptor != null) {
                                imageDescriptor.dispose();
                        }
                        if (imageCollection != null) {
                                imageCollection.dispose();
                        }
                        if (idRecord != null) {
                                idRecord.dispose();
                        }
                }

                return null;
        }

        /**
         * Creates a proprietary L1 template from the given image.
         *
         * @param image
         *            The input of processing
         * @param instance
         *            The instance business
         * @param creationType
         *            Usually will be 'live' or 'gallery'
         * @return A template created, or null on error
         */
        public byte[] createTemplates(Image image, Instance instance, TemplateCreationType creationType) {

                ImageDescriptor imageDescriptor = null;
                ImageCollection imageCollection = null;
                IdRecord idRecord = null;
                Blob blob = null;
                try {

                        // A lot of parameters are required to handle a quality request request. Hand them over within
                        // an ImageDescriptor.
                        imageDescriptor = new ImageDescriptor(modality);
                        imageDescriptor.setInstance(instance);
                        imageDescriptor.setQualityProfile(qProfile);
                        imageDescriptor.setDPI(500);

                        imageCollection = new ImageCollection();
                        // put the image into the collection ...
                        // we determine the id of the sample, here 1 as we don't need a real one
                        long sampleId = 1;
                        // Store the image
                        imageCollection.addImage(sampleId, image, imageDescriptor);

                        // Create the template out of the collection ...
                        long personId = 0;
                        idRecord = templateCreation.createTemplates(imageCollection, creationType, personId, personId);

                        blob = idRecord.getSerializedSample(modality, instance, sampleId);

                        byte[] template = blob.getData();

                        return template;

                } catch (Exception e) {
                        // Log it and return null
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", error creating template", e);
                } finally {
                        // We're done with that
                        if (imageDescriptor != null) {
                                imageDescriptor.dispose();
                        }
                        if (imageCollection != null) {
                                imageCollection.dispose();
                        }
                        if (blob != null) {
                                blob.dispose();
                        }
                        if (idRecord != null) {
                                idRecord.dispose();
                        }
                }

                return null;
        }


        /**
         * Convert iso template to proprietary template.
         * 
         * @param isoTemplate The input ISO template
         * @param instance The input instance
         * @param creationType The template creation type
         * @return the proprietary template, or null on error
         */
        public byte[] convertIsoToProprietaryTemplate(byte[] isoTemplate, Instance instance, TemplateCreationType creationType){
                if(isoTemplate==null){
                        L1_LOGGER.warn("iso template data is null");
                        return null;
                }
                ImageDescriptor imageDescriptor = null;
                Blob blob = null; 
                ImageCollection imageCollection = null;
                IdRecord idRecord = null;
                Blob templateBlob = null;

                try{
                        L1_LOGGER.debug(qssInstanceIdentifier + ", Setting Template data for Proprietary Conversion from ISO");
                        
                        // A lot of parameters are required , hand them over within an ImageDescriptor.
                        imageDescriptor = new ImageDescriptor(modality);
                        imageDescriptor.setInstance(instance);
                        imageDescriptor.setQualityProfile(qProfile);
                        imageDescriptor.setDPI(500);

                        blob = new Blob();
                        blob.setData(isoTemplate);
                       
                        imageCollection = new ImageCollection();

                         //Set the template-data
                        long sampleId = 1;
                        imageCollection.addStandardFingerTemplate(sampleId, blob, StandardTemplateType.IsoRecord, imageDescriptor);
                        
                         // Create the template out of the collection ...
                        long personId = 0;
                        idRecord = templateCreation.createTemplates(imageCollection, creationType, personId, personId);

                        templateBlob = idRecord.getSerializedSample(modality, instance, sampleId);

                        byte[] template = templateBlob.getData();

                        return template;
           
                }catch(Exception e){
                        // Log it and return null
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", error converting iso to proprietary template", e);
           
                }finally{
                         // We're done with that
                        if (imageDescriptor != null) {
                                imageDescriptor.dispose();
                        }
                        if (imageCollection != null) {
                                imageCollection.dispose();
                        }
                        if ( blob!= null){
                         	blob.dispose();
                        }

                        if (templateBlob != null) {
                                templateBlob.dispose();
                        }

                        if (idRecord != null) {
                                idRecord.dispose();
                        }
                }

                return null;
        }


        /**
         * Convert proprietary template to iso template.
         * 
         * @param proprietaryTemplate the proprietary template
         * @param fingerInstance the input instance
         * @return the fmr-template, or null on error
         */
        public byte[] convertProprietaryTemplateToISO(byte[] proprietaryTemplate,Instance fingerInstance){
                if(proprietaryTemplate==null){
                        L1_LOGGER.warn("proprietary template data is null");
                        return null;
                }
               IdRecord templateIDRecord = null;
               Blob templateBlob = null;
               Blob blob = null; 

               try{
                       L1_LOGGER.debug(qssInstanceIdentifier + ", Setting Template data for ISO Conversion");
                       templateIDRecord = new IdRecord();
                       templateBlob = new Blob();
                       templateBlob.setData(proprietaryTemplate);
                       Instance instance = fingerInstance;
                       if(fingerInstance==Instance.Unknown || fingerInstance==Instance.FingerUnknown){
                               // Use a concrete finger position for the conversion
                               instance =  Instance.FingerLeftIndex;
                       }
                      
                      // Set the template-data
                      long sampleId = 1;
                      templateIDRecord.addSerializedSample(Modality.Fingerprint, instance ,sampleId, templateBlob);

                       blob = templateCreation.convertFingerPalmTemplate(templateIDRecord, instance, sampleId, StandardTemplateType.IsoRecordSimple);

                      byte[] isoTemplate = blob.getData();

                     // Remove the leading 12-byte header to obtain the plain FMR
                      byte[] fmrData = Arrays.copyOfRange(isoTemplate, 12, isoTemplate.length);

                      if(fingerInstance==Instance.Unknown || fingerInstance==Instance.FingerUnknown ){
                        // Set the finger position to UNKNOWN in iso header.
                        fmrData[24] = 0;
                      }

                      byte[] shifted = shiftFMR(L1_LOGGER,fmrData,5);
                      return shifted;
         
               }catch(CustomException ex){
                        // Log it and return null
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", error converting proprietary to iso template", ex);
         
               }catch(Exception e){
                        // Log it and return null
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", error converting proprietary to iso template", e);
         
               } finally{
                       
                       if ( templateIDRecord!= null){
                               templateIDRecord.dispose();
                       }
                       
                       if(templateBlob!=null){
                               templateBlob.dispose();
                       }
                       if(blob!=null){
                               blob.dispose();
                       }
               }

               return null;
       }

        /**
         * Create full-frontal image
         *
         * @param image
         *            the full image
         * @param inputImageDescriptor
         *            the image-descriptors
         * @param outputImageDescriptor
         *            dito
         * @return the standard face image, or null on error
         */
        public Image createFullFrontalImage(Image image, ImageDescriptor inputImageDescriptor,
                        ImageDescriptor outputImageDescriptor) {
                if (faceSic == null) {
                        this.L1_LOGGER.error(this.qssInstanceIdentifier
                                        + ", Face standard image creator not initialized.");
                        return null;
                }

                Image outStandardImage = null;

                try {
                        // First we set that guys target quality profile ...
                        inputImageDescriptor.setQualityProfile(QualityProfile.FaceFullfrontalCandidateChecks);
                        outputImageDescriptor.setQualityProfile(QualityProfile.FaceFullfrontalGeometryChecks);
                        outStandardImage = new Image();
                        // the output image descriptor receives the output properties
                        faceSic.createStandardImage(image, inputImageDescriptor, outStandardImage, outputImageDescriptor,
                                        StandardFaceImageType.FaceFullFrontal);
                        return outStandardImage;

                } catch (Exception e) {
                        // Log it and return null
                        L1_LOGGER.error(this.qssInstanceIdentifier + ", error creating full frontal image", e);
                        if (outStandardImage != null) {
                                outStandardImage.dispose();
                        }
                }

                return null;
        }

        public void printLandmarks(ImageDescriptor imageDescriptor) {
                LandmarkList landmarkList = null;

                try {

                        landmarkList = imageDescriptor.getAutoLandmarkList();

                        for (int i = 0; i < landmarkList.length(); i++) {
                                Integer x;
                                Integer y;

                                LandmarkType landmarkType = landmarkList.getType(i);
                                Point point = landmarkList.getPosition(i);
                                // set x and y from position
                                x = point.getX();
                                y = point.getY();

                                if (landmarkType == LandmarkType.IrisCenter) {
                                        System.out.println("Radius              : " + landmarkList.getIrisRadius(i));
                                }
                        }

                } catch (CustomException ex) {
                        this.L1_LOGGER.error(this.qssInstanceIdentifier + ", error printing landmarks", ex);
                } finally {
                        // Free any instances we've created
                        if (landmarkList != null) {
                                landmarkList.dispose();
                        }
                }
        }

        public void printQuality(ImageDescriptor imageDescriptor) {

        }

        /**
         * Helper-function to map Instance to BiometricPosition (for modality fingerprint)
         *
         * @param instance
         *            Instance (for modality fingerprint) to be mapped to a biometric position
         * @return BiometricPosition for corresponding fingerprint instance
         */
        static BiometricPosition convertToBiometricPosition(Instance instance) {
                BiometricPosition position = BiometricPosition.UNKNOWN;
                if (instance == Instance.FingerLeftIndex) {
                        position = BiometricPosition.LEFT_INDEX;
                } else if (instance == Instance.FingerLeftMiddle) {
                        position = BiometricPosition.LEFT_MIDDLE;
                } else if (instance == Instance.FingerLeftRing) {
                        position = BiometricPosition.LEFT_RING;
                } else if (instance == Instance.FingerLeftLittle) {
                        position = BiometricPosition.LEFT_LITTLE;
                } else if (instance == Instance.FingerLeftThumb) {
                        position = BiometricPosition.LEFT_THUMB;
                } else if (instance == Instance.FingerRightIndex) {
                        position = BiometricPosition.RIGHT_INDEX;
                } else if (instance == Instance.FingerRightMiddle) {
                        position = BiometricPosition.RIGHT_MIDDLE;
                } else if (instance == Instance.FingerRightRing) {
                        position = BiometricPosition.RIGHT_RING;
                } else if (instance == Instance.FingerRightLittle) {
                        position = BiometricPosition.RIGHT_LITTLE;
                } else if (instance == Instance.FingerRightThumb) {
                        position = BiometricPosition.RIGHT_THUMB;
                }
                return position;
        }

        /**
         * Helper-function to map BiometricPosition (for modality fingerprint) to Instance
         *
         * @param L1_LOGGER
         *            Where to put log messages
         * @param position
         *            BiometricPosition (for modality fingerprint) to be mapped to an L1 fingerprint instance
         * @return Instance for corresponding biometric position (for modality fingerprint)
         */
        static Instance convertToFingerInstance(Logger L1_LOGGER, BiometricPosition position) {
                Instance instance = Instance.Unknown;
                if (position == null) {
                        L1_LOGGER
                                        .warn("Incoming biometric position (for modality fingerprint) is null. Setting biometric position to UNKNOWN.");
                } else {
                        switch (position) {
                        case LEFT_INDEX:
                                instance = Instance.FingerLeftIndex;
                                break;
                        case LEFT_MIDDLE:
                                instance = Instance.FingerLeftMiddle;
                                break;
                        case LEFT_RING:
                                instance = Instance.FingerLeftRing;
                                break;
                        case LEFT_LITTLE:
                                instance = Instance.FingerLeftLittle;
                                break;
                        case LEFT_THUMB:
                                instance = Instance.FingerLeftThumb;
                                break;
                        case RIGHT_INDEX:
                                instance = Instance.FingerRightIndex;
                                break;
                        case RIGHT_MIDDLE:
                                instance = Instance.FingerRightMiddle;
                                break;
                        case RIGHT_RING:
                                instance = Instance.FingerRightRing;
                                break;
                        case RIGHT_LITTLE:
                                instance = Instance.FingerRightLittle;
                                break;
                        case RIGHT_THUMB:
                                instance = Instance.FingerRightThumb;
                                break;
                        case UNKNOWN:
                                instance = Instance.Unknown;
                                L1_LOGGER
                                                .warn("Biometric position Unknown for modality fingerprint detected. "
                                                                + "Note: This can lead to worse performance in verification and identification.");
                                break;
                        default:
                                L1_LOGGER
                                                .warn("Unsupported biometric position (for modality fingerprint): "
                                                                + position
                                                                + ". Finger position expected. Setting biometric position to UNKNOWN.");
                                break;
                        }
                }
                return instance;
        }

        /**
         * Helper-function to map BiometricPosition (for modality iris) to Instance
         *
         * @param L1_LOGGER
         *            Where to put log messages
         * @param position
         *            BiometricPosition (for modality iris) to be mapped to an L1 iris instance
         * @return Instance for corresponding biometric position (for modality iris)
         */
        static Instance convertToIrisInstance(Logger L1_LOGGER, BiometricPosition position) {
                Instance instance = Instance.Unknown;
                if (position == null) {
                        L1_LOGGER
                                        .warn("Incoming biometric position (for modality iris) is null. Setting biometric position to UNKNOWN.");
                } else {
                        switch (position) {
                        case LEFT_IRIS:
                                instance = Instance.IrisLeft;
                                break;
                        case RIGHT_IRIS:
                                instance = Instance.IrisRight;
                                break;
                        default:
                                L1_LOGGER
                                                .warn("Unsupported biometric position (for modality iris): "
                                                                + position
                                                                + ". Iris position expected. Setting biometric position to UNKNOWN.");
                                break;
                        }
                }
                return instance;
        }

        /**
         * Helper-function to map BiometricPosition (for modality face) to Instance
         *
         * @param L1_LOGGER
         *            Where to put log messages
         * @param position
         *            BiometricPosition (for modality face) to be mapped to an L1 face instance
         * @return Instance for corresponding biometric position (for modality face)
         */
        static Instance convertToFaceInstance(Logger L1_LOGGER, BiometricPosition position) {
                Instance instance = Instance.FaceFrontal;
                if (position == null) {
                        L1_LOGGER
                                        .warn("Incoming biometric position (for modality face) is null. Setting biometric position to FACE.");
                } else {
                        switch (position) {
                        case FACE:
                                instance = Instance.FaceFrontal;
                                break;
                        default:
                                L1_LOGGER
                                                .warn("Unsupported biometric position (for modality face): "
                                                                + position
                                                                + ". Face position expected. Setting biometric position to FACE.");
                                break;
                        }
                }
                return instance;
        }

        static List<BiometricPosition> getMissingFingers(BiometricPosition position) {
                List<BiometricPosition> retList = new ArrayList<BiometricPosition>();

                if (position == BiometricPosition.LEFT_SLAP || position == BiometricPosition.RIGHT_SLAP
                                || position == BiometricPosition.BOTH_THUMBS) {
                        // Full slaps have no missing fingers
                } else if (position == BiometricPosition.LEFT_THUMB) {
                        retList.add(BiometricPosition.RIGHT_THUMB);
                } else if (position == BiometricPosition.RIGHT_THUMB) {
                        retList.add(BiometricPosition.LEFT_THUMB);
                } else if (position == BiometricPosition.LEFT_INDEX || position == BiometricPosition.LEFT_MIDDLE
                                || position == BiometricPosition.LEFT_RING || position == BiometricPosition.LEFT_LITTLE) {
                        retList.add(BiometricPosition.LEFT_INDEX);
                        retList.add(BiometricPosition.LEFT_MIDDLE);
                        retList.add(BiometricPosition.LEFT_RING);
                        retList.add(BiometricPosition.LEFT_LITTLE);
                        retList.remove(position);
                } else if (position == BiometricPosition.RIGHT_INDEX || position == BiometricPosition.RIGHT_MIDDLE
                                || position == BiometricPosition.RIGHT_RING || position == BiometricPosition.RIGHT_LITTLE) {
                        retList.add(BiometricPosition.RIGHT_INDEX);
                        retList.add(BiometricPosition.RIGHT_MIDDLE);
                        retList.add(BiometricPosition.RIGHT_RING);
                        retList.add(BiometricPosition.RIGHT_LITTLE);
                        retList.remove(position);
                }
                return retList;

        }

        static FingerprintQualityAttribute convertQuality(QualityCheckType checkType) {
                switch (checkType) {
                case SlapPlacement:
                        return FingerprintQualityAttribute.SLAP_PLACEMENT;
                case SlapCentering:
                        return FingerprintQualityAttribute.SLAP_CENTERING;
                case SlapPressHeavy:
                        return FingerprintQualityAttribute.SLAP_PRESS_HEAVY;
                case SlapWetness:
                        return FingerprintQualityAttribute.SLAP_WETNESS;
                case SlapDryness:
                        return FingerprintQualityAttribute.SLAP_DRYNESS;
                case SlapPressLight:
                        return FingerprintQualityAttribute.SLAP_PRESS_LIGHT;
                default:
                        return null;
                }
        }

        /**
         * Move all minutiae coordinates towards the upper-left corner, so that the
         * smallest coordinates equal the margin
         *
         * @param L1_LOGGER
         *            The logger to be used
         * @param data
         *            The byte array in FMR format
         * @param margin
         *            The number of pixel to be kept to the borders
         * @return template-data shifted to upper-left corner
         */
        static byte[] shiftFMR(Logger L1_LOGGER, byte[] data, int margin) throws Exception {

                L1_LOGGER.debug("shift FMR minutiae to upper-left corner, margin " + margin + " px");

                int minX = 999999;
                int minY = 999999;

                int width = Util.byte2int(Util.concat(new byte[] { data[15] }, new byte[] { data[14] }));
                int height = Util.byte2int(Util.concat(new byte[] { data[17] }, new byte[] { data[16] }));

                // Find minutiae coordinates x,y that are to be shifted
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                bais.skip(27);
                int count = bais.read();
                List<Minutia> minutiaList = new ArrayList<Minutia>();
                Minutia minutia = null;
                byte[] minutiaData = new byte[6];
                for (int i = 0; i < count; i++) {
                        bais.read(minutiaData);
                        minutia = new Minutia();
                        minutia.setBytes(minutiaData);

                        if (minutia.x < minX) {
                                minX = minutia.x;
                        }
                        if (minutia.y < minY) {
                                minY = minutia.y;
                        }
                        minutiaList.add(minutia);
                }
                bais.close();

                // Subtract minX and minY, to move coordinates
                minX -= margin;
                minY -= margin;
                for (Minutia m : minutiaList) {
                        m.x -= minX;
                        m.y -= minY;
                        // Keep x,y within width,height
                        if (m.x >= width) {
                                m.x = width - 1;
                        }
                        if (m.y >= height) {
                                m.y = height - 1;
                        }

                        if (m.quality > 99) {
                                m.quality = 99;
                        }
                }

                // Write template header, minutiae and remaining extended data
                ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
                baos.write(Arrays.copyOfRange(data, 0, 28));
                for (Minutia m : minutiaList) {
                        baos.write(m.getBytes());
                }
                int minutiaCountInBytes = minutiaList.size() * 6;
                if (data.length > 28 + minutiaCountInBytes) {
                        baos.write(Arrays.copyOfRange(data, 28 + minutiaCountInBytes, data.length));
                }
                baos.close();
                return baos.toByteArray();
        }

        /**
         * Rotate all minutiae 180 degrees relative to the center of the minutiae
         *
         * @param data
         *            The byte array in FMR format
         * @return FMR-data with modified minutiae that can be compared to 'normal' non rotated ones
         */
        static byte[] rotate180FMR(byte[] data) throws Exception {

                int width = Util.byte2int(Util.concat(new byte[] { data[15] }, new byte[] { data[14] }));
                int height = Util.byte2int(Util.concat(new byte[] { data[17] }, new byte[] { data[16] }));

                // Read the minutiae
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                bais.skip(27);
                int count = bais.read();
                List<Minutia> minutiaList = new ArrayList<Minutia>();
                Minutia minutia = null;
                byte[] minutiaData = new byte[6];
                // Maxima and minima for center of image calculation
                int centerX = 0;
                int minX = 99999;
                int maxX = 0;
                int centerY = 0;
                int minY = 99999;
                int maxY = 0;
                for (int i = 0; i < count; i++) {
                        bais.read(minutiaData);
                        minutia = new Minutia();
                        minutia.setBytes(minutiaData);

                        if (minutia.x < minX) {
                                minX = minutia.x;
                        }
                        if (minutia.x > maxX) {
                                maxX = minutia.x;
                        }
                        if (minutia.y < minY) {
                                minY = minutia.y;
                        }
                        if (minutia.y > maxY) {
                                maxY = minutia.y;
                        }
                        minutiaList.add(minutia);
                }
                bais.close();

                // Find the center
                centerX = (minX + maxX) / 2;
                centerY = (minY + maxY) / 2;

                // Move center to 0,0, negate every point and move back
                for (Minutia m : minutiaList) {
                        m.x -= centerX;
                        m.y -= centerY;

                        m.x = -m.x;
                        m.y = -m.y;

                        // rotate the angle by 180 degrees, wrapping at 256
                        m.angle = (m.angle + 128) % 256;

                        m.x += centerX;
                        m.y += centerY;
                }

                // Write template header, minutiae and remaining extended data
                ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
                baos.write(Arrays.copyOfRange(data, 0, 28));
                for (Minutia m : minutiaList) {
                        baos.write(m.getBytes());
                }
                int minutiaCountInBytes = minutiaList.size() * 6;
                if (data.length > 28 + minutiaCountInBytes) {
                        baos.write(Arrays.copyOfRange(data, 28 + minutiaCountInBytes, data.length));
                }
                baos.close();
                return baos.toByteArray();
        }

        /**
         * Rotate an iris template by 180 degrees
         *
         * @param L1_LOGGER
         *            the logger to write results and errors into ...
         * @param idRecord
         *            The iris-template record
         * @param instance
         *            The iris instance
         * @param sampleId
         *            The sample id within the record
         * @return record holding the rotated template, or null on error
         */
        static IdRecord rotate180IrisTemplate(Logger L1_LOGGER, IdRecord idRecord, Instance instance, long sampleId)
                        throws Exception {

                Blob rotatedFeatureBlob = null;
                IdRecord rotatedIdRecord = null;
                Blob rawFeatureBlob = null;

                try {
                        // Get the features
                        rawFeatureBlob = idRecord.getRawTemplateBlob(Modality.Iris, instance, sampleId,
                                        Algorithm.Iris2PiSdk, TemplateCreationType.Gallery);

                        // Get the raw-data ... in order to rotate
                        byte[] rawFeatures = rawFeatureBlob.getData();

                        if (rawFeatures.length != 512) {
                                L1_LOGGER.error("Unexpected iris feature size: " + rawFeatures.length + " ("
                                                + 512 + " expected).");
                        }

                        // Rotate by reordering the four 128-byte blocks
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(rawFeatures.length);
                        int startIdx, blockSize;
                        startIdx = 128;
                        blockSize = 128;
                        // Move 2nd block (128) to begin
                        baos.write(Arrays.copyOfRange(rawFeatures, startIdx, startIdx + blockSize));
                        // Move 1st block (0) to 2nd position
                        startIdx = 0;
                        baos.write(Arrays.copyOfRange(rawFeatures, startIdx, startIdx + blockSize));
                        // 4th block (384) to 3rd position
                        startIdx = 384;
                        baos.write(Arrays.copyOfRange(rawFeatures, startIdx, startIdx + blockSize));
                        // 3rd block (256) to 4th position
                        startIdx = 256;
                        baos.write(Arrays.copyOfRange(rawFeatures, startIdx, startIdx + blockSize));

                        rotatedFeatureBlob = new Blob();

                        rotatedFeatureBlob.setData(baos.toByteArray());

                        rotatedIdRecord = new IdRecord();
                        rotatedIdRecord.addRawTemplateBlob(Modality.Iris, instance, sampleId, Algorithm.Iris2PiSdk,
                                        TemplateCreationType.Gallery, rotatedFeatureBlob);

                        return rotatedIdRecord;

                } catch (Exception ex) {

                        if (rotatedIdRecord != null) {
                                rotatedIdRecord.dispose();
                        }
                        L1_LOGGER.error("Exception caught: ", ex);
                        return null;

                } finally {

                        if (rotatedFeatureBlob != null) {
                                rotatedFeatureBlob.dispose();
                        }
                        if (rawFeatureBlob != null) {
                                rawFeatureBlob.dispose();
                        }

                }
        }

        /**
         * Writes the given value big-endian into a byte array of the given width
         *
         * @param input
         *            The long value that we want to put in a binary field
         * @param width
         *            The desired with of that binary field
         * @return A 0-filled byte array holding the value
         */
        static byte[] longToByteArray(long input, int width) {

                byte[] byteArray = new byte[width];
                for (int n = 0; n < width; n++) {
                        if (n > 7) {
                                byteArray[width - 1 - n] = 0;
                        } else {
                                byteArray[width - 1 - n] = (byte) (input >>> (n * 8));
                        }
                }
                return byteArray;

        }

        /**
         * mapping of iso19794-6 image format codes to image type codes
         *
         * @param L1_LOGGER
         *            The logger to be used
         * @param iirData
         *            The iris image record data
         * @return The code representing that value, -1 if unsupported
         */
        static int getImageFormatFromIIR(Logger L1_LOGGER, byte[] iirData) {

                byte[] irisImageFormatArr = new byte[2];
                irisImageFormatArr[0] = iirData[21];
                irisImageFormatArr[1] = iirData[22];
                int iirImageFormat = new BigInteger(irisImageFormatArr).intValue();

                int imageStructImageFormat = -1;

                switch (iirImageFormat) {
                case 0x0002:
                        imageStructImageFormat = 9;
                        break;

                case 0x0004:
                        imageStructImageFormat = 8;
                        break;

                case 0x0006:
                        imageStructImageFormat = 3;
                        break;

                case 0x0008:
                        imageStructImageFormat = 2;
                        break;

                case 0x000a:
                        imageStructImageFormat = 5;
                        break;

                case 0x000c:
                        imageStructImageFormat = 4;
                        break;

                case 0x000e:
                        imageStructImageFormat = 1;
                        break;

                case 0x0010:
                        imageStructImageFormat = 0;
                        break;

                default:
                        L1_LOGGER.error("Unsupported image format in Iris Image Record: " + iirImageFormat);
                        break;
                }

                return imageStructImageFormat;
        }

        /**
         * Exchange the image in the given <<origFIRData>> by the new image data, updating all
         * the lengths in this case ...
         *
         * @param L1_LOGGER
         *            The logger to be used
         * @param origFIRData
         *            the original FIR data
         * @param newImageData
         *            the new payload
         * @param imageCompressionAlgorithmByte
         *            The new compression type
         * @return a byte stream describing the new FIR Record
         */
        static byte[] replaceImageDataInFIR(Logger L1_LOGGER, byte[] origFIRData, byte[] newImageData,
                        byte imageCompressionAlgorithmByte) throws Exception {
                byte[] generalRecordHeader = Arrays.copyOfRange(origFIRData, 0, 32);
                byte[] firstImageHeader = Arrays.copyOfRange(origFIRData, 32, 46);

                // Calculate the new length field values
                int overallSize = generalRecordHeader.length + firstImageHeader.length + newImageData.length;
                int imageRecordSize = firstImageHeader.length + newImageData.length;

                // Change general length
                byte[] overallSizeArr = longToByteArray(overallSize, 6);
                generalRecordHeader[8] = overallSizeArr[0];
                generalRecordHeader[9] = overallSizeArr[1];
                generalRecordHeader[10] = overallSizeArr[2];
                generalRecordHeader[11] = overallSizeArr[3];
                generalRecordHeader[12] = overallSizeArr[4];
                generalRecordHeader[13] = overallSizeArr[5];

                // Change image compression method ...
                generalRecordHeader[29] = imageCompressionAlgorithmByte;

                // Change record-length of image record ...
                byte[] imageRecordSizeArr = longToByteArray(imageRecordSize, 4);
                firstImageHeader[0] = imageRecordSizeArr[0];
                firstImageHeader[1] = imageRecordSizeArr[1];
                firstImageHeader[2] = imageRecordSizeArr[2];
                firstImageHeader[3] = imageRecordSizeArr[3];

                // Merge the globalHeader, itsHeader, and the new image
                byte[] firData = Util.concat(generalRecordHeader, firstImageHeader);
                firData = Util.concat(firData, newImageData);

                return firData;
        }

        public static Vector<IrisImageStruct> getImagesFromPackage(IIR_2011 iir) {

                Vector<IrisImageStruct> irisImageStructVector = new Vector<IrisImageStruct>();
                List<RepresentationHeader> representationHeaders = iir.irisList;
                int i = 0;
                int imageType = 0;
                for (RepresentationHeader representationHeader : representationHeaders) {

                        if (representationHeader.imageFormat == 0x000E) {
                                imageType = 7; // PNG
                        }
                        if (representationHeader.imageFormat == 0x000A) {
                                imageType = 0;
                        }
                        if (representationHeader.imageFormat == 0x0002) {
                                imageType = 9;
                        }

                        byte[] imageData = representationHeader.imageData;
                        int imageWidth = representationHeader.imageWidth;
                        int imageHeight = representationHeader.imageHeight;
                        int eyeLabel = representationHeader.eyeLabel;
                        int numberOfIrisRepresentations = iir.header.numberOfIrisRepresentations;
                        i = i + 1;
                        IrisImageStruct irisImageStruct = new IrisImageStruct(imageData, imageType, imageWidth,
                                        imageHeight, eyeLabel, numberOfIrisRepresentations, i,
                                        representationHeader.horizontalOrientation,
                                        representationHeader.verticalOrientation, 0, 0, 0, 0);
                        irisImageStructVector.add(irisImageStruct);
                }

                return irisImageStructVector;
        }

        /**
         * Exchange the image in the given 2011 <<origIIRData>> by the new image data, and
         * update all the lengths in this case ...
         *
         * @param origIIRData
         *            the original IIR data
         * @param newImageData
         *            the new payload
         * @param imageCompressionAlgorithmByte
         *            The new compression type
         * @param repHeader
         *            the parsed representation header of the original data
         * @return a byte stream describing the new IIR Record
         */
        static byte[] replaceImageDataIn2011IIR(Logger L1_LOGGER, byte[] origIIRData, byte[] newImageData,
                        byte imageCompressionAlgorithmByte, RepresentationHeader repHeader) {

                byte[] generalRecordHeader = Arrays.copyOfRange(origIIRData, 0, 16);
                int range = (int) repHeader.representationLength - repHeader.imageData.length + 16;
                byte[] representationHeader = Arrays.copyOfRange(origIIRData, 16, range);

                // Calculate the new length field values
                int overallSize = generalRecordHeader.length + representationHeader.length + newImageData.length;
                int imageRecordSize = newImageData.length;
                int representationLength = representationHeader.length + newImageData.length;
                byte[] representationLengthInBytes = UtilHelper.intToByteArray(representationLength, 4);
                representationHeader[0] = representationLengthInBytes[0];
                representationHeader[1] = representationLengthInBytes[1];
                representationHeader[2] = representationLengthInBytes[2];
                representationHeader[3] = representationLengthInBytes[3];

                // Change general length
                byte[] overallSizeArr = longToByteArray(overallSize, 4);

                generalRecordHeader[8] = overallSizeArr[0];
                generalRecordHeader[9] = overallSizeArr[1];
                generalRecordHeader[10] = overallSizeArr[2];
                generalRecordHeader[11] = overallSizeArr[3];

                // Change image compression method ...
                List<QualityBlock> listOfQualityBlock = repHeader.qualityBlockList;
                // One count byte plus 5 bytes per quality block
                int lengthOfQualityBlock = 1;
                if (listOfQualityBlock == null) {
                        lengthOfQualityBlock = 1;
                }
                else {
                        for (QualityBlock qualityBlock : listOfQualityBlock) {
                                lengthOfQualityBlock = lengthOfQualityBlock + 5;
                        }
                }

                byte[] imageFormatArr = longToByteArray(imageCompressionAlgorithmByte, 1);
                representationHeader[22 + lengthOfQualityBlock] = imageFormatArr[0];
                // Change record-length of image record ...
                byte[] imageRecordSizeArr = longToByteArray(imageRecordSize, 4);
                representationHeader[47 + lengthOfQualityBlock] = imageRecordSizeArr[0];
                representationHeader[48 + lengthOfQualityBlock] = imageRecordSizeArr[1];
                representationHeader[49 + lengthOfQualityBlock] = imageRecordSizeArr[2];
                representationHeader[50 + lengthOfQualityBlock] = imageRecordSizeArr[3];

                // Merge the globalHeader, itsHeader, and the new image
                byte[] iirData = Util.concat(generalRecordHeader, representationHeader);
                iirData = Util.concat(iirData, newImageData);

                return iirData;
        }


        static byte[] replaceImageDataInIIR(Logger L1_LOGGER, byte[] origIIRData, byte[] newImageData,
                        byte imageCompressionAlgorithmByte) throws Exception {

                byte[] generalRecordHeader = Arrays.copyOfRange(origIIRData, 0, 45);
                byte[] subHeader = Arrays.copyOfRange(origIIRData, 45, 48);
                byte[] firstImageHeader = Arrays.copyOfRange(origIIRData, 48, 59);

                // Calculate the new length field values
                int overallSize = generalRecordHeader.length + subHeader.length + firstImageHeader.length
                                + newImageData.length;
                int imageRecordSize = newImageData.length;

                // Change general length
                byte[] overallSizeArr = longToByteArray(overallSize, 4);
                generalRecordHeader[8] = overallSizeArr[0];
                generalRecordHeader[9] = overallSizeArr[1];
                generalRecordHeader[10] = overallSizeArr[2];
                generalRecordHeader[11] = overallSizeArr[3];

                // Change image compression method ...
                byte[] imageFormatArr = longToByteArray(imageCompressionAlgorithmByte, 2);
                generalRecordHeader[21] = imageFormatArr[0];
                generalRecordHeader[22] = imageFormatArr[1];

                // Change record-length of image record ...
                byte[] imageRecordSizeArr = longToByteArray(imageRecordSize, 4);
                firstImageHeader[7] = imageRecordSizeArr[0];
                firstImageHeader[8] = imageRecordSizeArr[1];
                firstImageHeader[9] = imageRecordSizeArr[2];
                firstImageHeader[10] = imageRecordSizeArr[3];

                // Merge the globalHeader, itsHeader, and the new image
                byte[] iirData = Util.concat(generalRecordHeader, subHeader);
                iirData = Util.concat(iirData, firstImageHeader);
                iirData = Util.concat(iirData, newImageData);

                return iirData;
        }

        /**
         * Exchange the face image of FAC by the given image
         *
         * @param L1_LOGGER
         *            The logger the operation writes to
         * @param origFACData
         *            the original data
         * @param newImageData
         *            the new image
         * @param imageCompressionAlgorithmByte
         *            jpeg2k or other
         * @return the FAC Record with changed image
         */
        static byte[] replaceImageDataInFAC(Logger L1_LOGGER, byte[] origFACData, byte[] newImageData,
                        byte imageCompressionAlgorithmByte) throws Exception {
                byte[] generalRecordHeader = Arrays.copyOfRange(origFACData, 0, 14);

                // calc the size of the first image section
                byte[] numberOfFeaturePointsArr = new byte[2];
                numberOfFeaturePointsArr[0] = origFACData[18];
                numberOfFeaturePointsArr[1] = origFACData[19];

                int numberOfFeaturePoints = new BigInteger(numberOfFeaturePointsArr).intValue();
                int firstImageHeaderSize = 20 + ((8 * numberOfFeaturePoints) + 12);

                byte[] firstImageHeader = Arrays.copyOfRange(origFACData, 14, 14 + firstImageHeaderSize);

                // Calculate the new length field values
                int overallSize = generalRecordHeader.length + firstImageHeader.length + newImageData.length;
                int imageRecordSize = firstImageHeader.length + newImageData.length;

                // Change general length
                byte[] overallSizeArr = longToByteArray(overallSize, 4);
                generalRecordHeader[8] = overallSizeArr[0];
                generalRecordHeader[9] = overallSizeArr[1];
                generalRecordHeader[10] = overallSizeArr[2];
                generalRecordHeader[11] = overallSizeArr[3];

                // Record length
                byte[] imageRecordSizeArr = longToByteArray(imageRecordSize, 4);
                // Change record-length of image record ...
                firstImageHeader[0] = imageRecordSizeArr[0];
                firstImageHeader[1] = imageRecordSizeArr[1];
                firstImageHeader[2] = imageRecordSizeArr[2];
                firstImageHeader[3] = imageRecordSizeArr[3];

                // Change image compression method ...
                firstImageHeader[20 + (8 * numberOfFeaturePoints) + 1] = imageCompressionAlgorithmByte;

                byte[] facData = Util.concat(generalRecordHeader, firstImageHeader);
                facData = Util.concat(facData, newImageData);

                return facData;
        }

        /**
         * Create a foundation image of the given byte data
         *
         * @param L1_LOGGER
         *            The logger the operation writes to
         * @param isoImageStruct
         *            A structure describing that guy
         * @param modality
         *            The outer modality used in error cases
         * @return A valid foundation image, or null on error
         */
        static Image createFoundationImage(Logger L1_LOGGER, ImageStruct isoImageStruct, Modality modality)
                        throws CustomException {
                return createFoundationImage(L1_LOGGER, isoImageStruct.getImage(), isoImageStruct.getWidth(),
                                isoImageStruct.getHeight(), isoImageStruct.getImageType(), modality);
        }

        /**
         * Create a foundation image of the given byte data
         *
         * @param L1_LOGGER
         *            The logger the operation writes to
         * @param imageData
         *            The data we got
         * @param width
         *            The horizontal dimension of the image
         * @param height
         *            The vertical dimension of the image
         * @param imageType
         *            of the data, the foundation nomenclature for iso numbers
         * @param modality
         *            The outer modality used in error cases
         * @return A valid foundation image, or null on error
         */
        static Image createFoundationImage(Logger L1_LOGGER, byte[] imageData, int width, int height, int imageType,
                        Modality modality) throws CustomException {

                if (imageData.length == 0) {
                        L1_LOGGER.fatal("Failed to read image. No image data present.");
                        return null;
                }

                Image foundImage = new Image();

                try {

                        switch (imageType) {

                        // Raw images: type 8 is read as RGB for iris, type 9 (and type 8 for
                        // other modalities) as gray; everything else is a compressed blob
                        case 8:

                                if (modality == Modality.Iris) {
                                        L1_LOGGER.trace("RAW: loadRaw RGB image blob.");

                                        foundImage.loadRaw(imageData, width, height,
                                                        ImageChannelSequence.Rgb, ImageDataOrder.Pixel);
                                        break;
                                }
                                // fall through

                        case 9:

                                L1_LOGGER.trace("RAW_MONO: loadRaw Gray image blob.");

                                foundImage.loadRaw(imageData, width, height,
                                                ImageChannelSequence.Gray, ImageDataOrder.Plane);
                                break;

                        default:

                                L1_LOGGER.trace("Compressed image: readBlob.");
                                foundImage.readBlob(imageData, 0);
                                break;

                        }

                } catch (Exception e) {

                        L1_LOGGER.fatal("Failed to read image.", e);
                        // Fatal for this subroutine
                        if (foundImage != null) {
                                foundImage.dispose();
                        }
                        return null;

                }

                return foundImage;
        }

        /**
         * Convenience function to determine the type of template involved ...
         *
         * @param template
         *            Data of interest
         * @return true if fmr is obtained, and thus fmr result has to be generated on return
         */
        static boolean isFMR(byte[] template) {

                // The first 3 bytes hold the format identifier 'FMR'
                if (template != null && template.length >= 3
                                && (template[0] == 'F') && (template[1] == 'M') && (template[2] == 'R')) {

                        return true;
                }

                return false;
        }

        /**
         * Get the modality of a given template stream
         *
         * @param L1_LOGGER
         *            The logger for output of information
         * @param data
         *            The template data stream
         * @return The modality obtained
         */
        static Modality getModality(Logger L1_LOGGER, byte[] data) {

                // Do some checks
                if (data == null || data.length < 3) {
                        return Modality.Unknown;
                }
                if ((data[0] == 'T') && (data[1] == 'P')) {
                        // Template with 'TP' header
                        if (data.length < 28) {
                                L1_LOGGER.error("TP, record too short: " + data.length + " bytes");
                                return Modality.Unknown;
                        }

                        // skip to mandatory data block ...
                        int metaDataLength = Util.byte2int(new byte[] { data[27], data[26], data[25], data[24] });
                        if (metaDataLength < 0 || metaDataLength > data.length - 36) {
                                L1_LOGGER.error("TP, meta data length '" + metaDataLength + "' exceeds record size '"
                                                + data.length + "'");
                                return Modality.Unknown;
                        }
                        // Data of interest begin after THAT
                        int tbOffset = 30 + metaDataLength;

                        // The modality type code follows 4 bytes later; it is compared as signed byte
                        if (data[tbOffset+5] == 0) {

                               // What modality is sent ?
                               switch (data[tbOffset+4]) {
                               
                                case -106:
                                case -105:
                                case -104:
                                case -103:
                                case -102:
                                       return Modality.Fingerprint;
                                case -56:
                                case -55:
                                       return Modality.Iris;
                                case 9:
                                case 21:
                                case 23:
                                case 25:
                                       return Modality.Face;
                               }

                        }
                } else if(data.length >= 12 && (data[0] == 'F') && (data[1] == 'M') && (data[2] == 'R') && (data[3] == 0))    {
                		// if v2.0 is sent
                		if(data[4] == ' ' && data[5] == '2' && data[6] == '0' && data[7] == '\u0000'){
                			//Get the length information from data
          					int len = Util.byte2int(new byte[] {data[11], data[10], data[9], data[8] });
          					if (len != data.length) {
          								 L1_LOGGER.error("FMR, Length information is '" + len + "', expected : '" + data.length + "'");
          								 return Modality.Unknown;
          					}
                			return Modality.Fingerprint;		
                		} else {
                				L1_LOGGER.error("FMR, Version is other than '20'");                		
                				return Modality.Unknown;
                			} 
                }else if ((data[0] == 'F') && (data[1] == 'I') && (data[2] == 'R')) {
    					return Modality.Fingerprint;
    			} else if ((data[0] == 'F') && (data[1] == 'A') && (data[2] == 'C')){
    					return Modality.Face;
    			} else if ((data[0] == 'I') && (data[1] == 'I') && (data[2] == 'R')) {
    					return Modality.Iris;
    			}
    			
                // Unknown for error-return case
                return Modality.Unknown;
        }

        public Image createKindImages(Image l1Image, IrisImageFormat targetImageType, int targetSize,
                                        Instance irisType, int sourceImageSize, int imageType) throws CustomException {


                          ImageDescriptor imageDesc=new ImageDescriptor(this.modality);
                          imageDesc.setInstance(irisType);
                          imageDesc.setQualityProfile(QualityProfile.MinChecks);
                          if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_UNCROPPED)) {

                               imageDesc.setIrisOutputISOImageType(Types.StandardIrisImageType.UnCropped);

                          }
                          if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_VGA)) {

                              imageDesc.setIrisOutputISOImageType(Types.StandardIrisImageType.UnCropped);


                          }

                          if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED)) {

                              imageDesc.setIrisOutputISOImageType(Types.StandardIrisImageType.Cropped);


                          }

                          if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED)) {

                              imageDesc.setIrisOutputISOImageType(Types.StandardIrisImageType.CroppedAndMasked);


                          }

                          ImageCollection imageCollection = new ImageCollection();
                          IdRecord idRecord = null;
                          ImageDescriptor outDesc = null;
                          try {
                          long sampleId = 0;
                          imageCollection.addImage(sampleId, l1Image, imageDesc);

                          long personId = 1;
                          long transactionId = 2;
                         idRecord = templateCreation.createTemplates(imageCollection, Types.TemplateCreationType.Gallery, personId,
                                  transactionId);

                         outDesc = imageCollection.getImageDescriptor(modality, irisType, sampleId);

                         Image isoImg = outDesc.getIrisOutputISOImage();
                         return isoImg;
                          } finally {
                                if (outDesc != null) {
                                        outDesc.dispose();
                                }
                                if (idRecord != null) {
                                        idRecord.dispose();
                                }
                                imageCollection.dispose();
                                imageDesc.dispose();
                          }

              }

             public Blob getBlob(int sourceImageSize, int targetSize, int imageType, IrisImageFormat targetImageType,
                        Image isoImg) throws CustomException {
                  Blob blob = null;
                  WriteImageDescriptor wid=new WriteImageDescriptor();
                  try {
                  int compressionRatio = 10;
                  float tempCompressionRatio = 0.0f;
                  if (targetSize != 0) {
                        tempCompressionRatio = targetSize * 100.0f / sourceImageSize;
                        compressionRatio = (int) tempCompressionRatio;
                  }

                  if (compressionRatio < 2) {
                        compressionRatio = 2;

                  }
                  if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED)) {

                        if (imageType == 7) // 7 = png format           
                        {
                              compressionRatio = compressionRatio / 10;
                              wid.setPngCompressionLevel(compressionRatio);
                        } else {
                              wid.setJpeg2000CompressionQuality(compressionRatio); 
                        }
                  }

                  if (imageType == 7) // 7 = png format
                  {

                        blob = isoImg.writeToBlob(ImageFormat.Png, wid);

                  }

                  else if (imageType == 0 || imageType == 1) {

                        blob = isoImg.writeToBlob(ImageFormat.Jpeg2000, wid);
                  }

                  else if (imageType == 8 || imageType == 9) {

                        if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED)) {

                              blob = isoImg.writeToBlob(ImageFormat.Jpeg2000, wid);
                        } else {

                              blob = new Blob();
                              byte[] data = isoImg.getRawGrayScaleData();
                              blob.setData(data);
                        }
                  }

                  return blob;
                  } finally {
                        wid.dispose();
                  }

            }

        // 2005 IIR images to 2011 IIR format
        public byte[] add2011HeaderTo2005IIRImage(List<Image> images,
                    Vector<IrisImageStruct> dataVec, IrisImageFormat targetImageType, int targetSize)
                    throws CustomException {
             byte fixed[]= {73,73,82,0,48,50,48,0,48,48,48,48,48,48,0,48};
             int     representationCount=1;
                  boolean left = false;
                  boolean right = false;
                  boolean unknown = false;

                  int     numberOfEyes=0;
                  int     representationHeaderSize=52;
                  byte[]  generalRecordHeader = Arrays.copyOfRange(fixed, 0, fixed.length);
                  byte[]  numberOfIrisRepresentations = UtilHelper.intToByteArray(images.size(), 2);
                  generalRecordHeader[12] = numberOfIrisRepresentations[0];
                  generalRecordHeader[13] = numberOfIrisRepresentations[1];

                  for (IrisImageStruct iis : dataVec) {
                        if (iis.getPosition() == 0) {
                             unknown = true;
                        }
                        if (iis.getPosition() == 1) {
                             left = true;
                        }
                        if (iis.getPosition() == 2) {
                             right = true;
                        }
                  }
                  if (unknown && left == false && right == false) {

                        numberOfEyes = 0;
                  } else {
                        if (left == true && right == true && unknown == false) {
                               numberOfEyes = 2;
                        }
                        if (left == false && right == true && unknown == false) {
                               numberOfEyes = 1;
                        }
                        if (left == true && right == false && unknown == false) {
                               numberOfEyes = 1;
                        }
                  }

                  byte[]  numberOfEyesRepresented = UtilHelper.intToByteArray(numberOfEyes, 1);
                  generalRecordHeader[15] = numberOfEyesRepresented[0];
                  byte[]  iirData=Arrays.copyOf(generalRecordHeader, generalRecordHeader.length);

                  int i=0;
                  for (Image image: images) {

                        int sourceImageSize=dataVec.get(i).getImage().length;

                        int sourceImageType=dataVec.get(i).getImageType();

                        Blob blob=   getBlob(sourceImageSize,targetSize,sourceImageType,targetImageType, image);

                        byte[] representationHeader=new byte[representationHeaderSize];
                        byte[] imageData=blob.getData();
                        blob.dispose();
                        
                        int imageSize=imageData.length;

                        int  representationLength =(representationHeaderSize + imageSize);
                        byte[] representationLengthInBytes =  UtilHelper.intToByteArray(representationLength, 4);
                        representationHeader[0] = representationLengthInBytes[0];
                        representationHeader[1] = representationLengthInBytes[1];
                        representationHeader[2] = representationLengthInBytes[2];
                        representationHeader[3] = representationLengthInBytes[3];

                        Date date=new Date();
                        SimpleDateFormat yearFormat=new SimpleDateFormat("yyyy");
                        String year=yearFormat.format(date);
                        int y=Integer.parseInt(year);
                        byte[] yearInBytes=UtilHelper.intToByteArray(y, 2);
                        representationHeader[4] =  yearInBytes[0];
                        representationHeader[5] =  yearInBytes[1];

                        SimpleDateFormat monthFormat=new SimpleDateFormat("MM");
                        String month=monthFormat.format(date);
                        int m=Integer.parseInt(month);
                        byte[] monthInBytes=UtilHelper.intToByteArray(m, 1);
                        representationHeader[6] = monthInBytes[0];

                        SimpleDateFormat dayFormat=new SimpleDateFormat("dd");
                        String day=dayFormat.format(date);
                        int d=Integer.parseInt(day);
                        byte[] dayInBytes=UtilHelper.intToByteArray(d, 1);
                        representationHeader[7] = dayInBytes[0];

                        SimpleDateFormat hourFormat=new SimpleDateFormat("HH");
                        String hour=hourFormat.format(date);
                        int h=Integer.parseInt(hour);
                        byte[] hourInBytes=UtilHelper.intToByteArray(h, 1);
                        representationHeader[8] =  hourInBytes[0];

                        SimpleDateFormat minuteFormat=new SimpleDateFormat("mm");
                        String minute=minuteFormat.format(date);
                        int min=Integer.parseInt(minute);
                        byte[] minuteInBytes=UtilHelper.intToByteArray(min, 1);
                        representationHeader[9] = minuteInBytes[0];

                        SimpleDateFormat secondFormat=new SimpleDateFormat("ss");
                        String second=secondFormat.format(date);
                        int sec=Integer.parseInt(second);
                        byte[] secondInBytes=UtilHelper.intToByteArray(sec, 1);
                        representationHeader[10] = secondInBytes[0];

                        representationHeader[11] = (byte) 0xFF;
                        representationHeader[12] = (byte) 0xFF;


                        byte[] representationCountInBytes =  UtilHelper.intToByteArray(representationCount, 2);
                        representationHeader[19] = representationCountInBytes[0];
                        representationHeader[20] = representationCountInBytes[1];

                        byte[] position=UtilHelper.intToByteArray(dataVec.get(representationCount-1).getPosition(), 1);
                        representationHeader[21] = position[0];

                        if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_UNCROPPED)) {
                             representationHeader[22] = 0x01;
                        }
                        if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_VGA)) {

                             representationHeader[22] = 0x02;
                       }
                        if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED)) {
                              representationHeader[22] = 0x03;

                       }
                        if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED)) {

                             representationHeader[22] = 0x07;
                       }
                       int imageType=dataVec.get(representationCount-1).getImageType();
                       if (imageType == 8 || imageType == 9) {

                             if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_UNCROPPED) || targetImageType.equals(IrisImageFormat.IMAGE_TYPE_VGA)|| targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED)) {
                                   representationHeader[23] =0x02;
                             }
                             else {
                                   representationHeader[23] =0x0A;
                             }
                       }else {
                             representationHeader[23] = 0x0A;

                       }

                       byte[] width=UtilHelper.intToByteArray(image.getWidth(), 2);
                       representationHeader[25] = width[0];
                       representationHeader[26] = width[1];

                       byte[] height=UtilHelper.intToByteArray(image.getHeight(), 2);
                       representationHeader[27] = height[0];
                       representationHeader[28] = height[1];


                       byte[] bitDepth=UtilHelper.intToByteArray(image.getBitCount(), 1);
                       representationHeader[29] = bitDepth[0];

                       byte[] imageSizeInBytes=UtilHelper.intToByteArray(imageSize, 4);

                       representationHeader[48] = imageSizeInBytes[0];
                       representationHeader[49] = imageSizeInBytes[1];
                       representationHeader[50] = imageSizeInBytes[2];
                       representationHeader[51] = imageSizeInBytes[3];

                       iirData=   Util.concat(iirData, representationHeader);
                       iirData=   Util.concat(iirData, imageData);
                       representationCount=representationCount+1;
                       i=i+1;
                  }
                  int  totalSizeOfRecord =iirData.length;
                  byte[] totalSizeOfRecordInBytes =  UtilHelper.intToByteArray(totalSizeOfRecord, 4);
                  iirData[8] = totalSizeOfRecordInBytes[0];
                  iirData[9] = totalSizeOfRecordInBytes[1];
                  iirData[10] = totalSizeOfRecordInBytes[2];
                  iirData[11] = totalSizeOfRecordInBytes[3];

                  return iirData;

             }

        public  byte[] add2011HeaderTo2011IIRImage(List<Image> images, byte[] inputIIR, List<RepresentationHeader> representationHeaders, IrisImageFormat targetImageType,
                    int targetSize, Vector<IrisImageStruct> dataVec) throws CustomException {


             byte[]  generalRecordHeader = Arrays.copyOfRange(inputIIR, 0,16);
             int sizeOfBlob=images.size();
             int sizeOfRepresentation=representationHeaders.size();
             int i=0;
             if (sizeOfBlob >= sizeOfRepresentation) {

                    i= sizeOfRepresentation;
             }else {
                    i =sizeOfBlob;
             }
             byte[]  iirData=Arrays.copyOf(generalRecordHeader,generalRecordHeader.length);
             int from=16;
             int to=0;
             for (int j=0;j<i;j++) {
                    int repLength =(int) representationHeaders.get(j).representationLength-representationHeaders.get(j).imageData.length;
                    to=from+repLength;
                    byte[] representation =      Arrays .copyOfRange(inputIIR, from, to);
                    Blob blob=getBlob(representationHeaders.get(j).imageData.length,targetSize, dataVec.get(j).getImageType(), targetImageType, images.get(j));
                    byte[] imageData=blob.getData();
                    blob.dispose();

                    // Set the new representationLength
                    int representationLength =representation.length+imageData.length;
                    byte[] representationLengthInBytes =  UtilHelper.intToByteArray(representationLength, 4);
                    representation[0] = representationLengthInBytes[0];
                    representation[1] = representationLengthInBytes[1];
                    representation[2] = representationLengthInBytes[2];
                    representation[3] = representationLengthInBytes[3];

                    int imageTypeIndex=repLength-30;
                    if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_UNCROPPED)) {
                         representation[imageTypeIndex] = 0x01;
                    }
                    if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_VGA)) {

                         representation[imageTypeIndex] = 0x02;
                   }
                    if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED)) {
                        representation[imageTypeIndex] = 0x03;

                   }
                    if (targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED)) {

                         representation[imageTypeIndex] = 0x07;
                   }
                    if (representationHeaders.get(j).imageFormat==0x0002 && targetImageType.equals(IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED) ) {
                         int imageFormatIndex=repLength-29;
                         representation[imageFormatIndex] = 0x0A;      // Jpeg2000

                    }
                    int imageWidthIndex=repLength-27;
                    byte[] width=UtilHelper.intToByteArray(images.get(j).getWidth(), 2);
                    representation[imageWidthIndex] = width[0];
                    representation[imageWidthIndex+1] = width[1];
                    byte[] height=UtilHelper.intToByteArray(images.get(j).getHeight(), 2);

                    representation[imageWidthIndex+2] =  height[0];
                    representation[imageWidthIndex+3] =  height[1];

                    int imageLengthIndex=repLength-4;
                    byte[] imageLengthInBytes =  UtilHelper.intToByteArray(imageData.length, 4);

                    representation[imageLengthIndex] = imageLengthInBytes[0];
                    representation[imageLengthIndex+1] =  imageLengthInBytes[1];
                    representation[imageLengthIndex+2] =  imageLengthInBytes[2];
                    representation[imageLengthIndex+3] =  imageLengthInBytes[3];

                    iirData=   Util.concat(iirData, representation);
                    iirData=   Util.concat(iirData, imageData);

                    from=to+(representationHeaders.get(j).imageLength );
             }
             int  totalSizeOfRecord =iirData.length;
             byte[] totalSizeOfRecordInBytes =  UtilHelper.intToByteArray(totalSizeOfRecord, 4);
             iirData[8] = totalSizeOfRecordInBytes[0];
             iirData[9] = totalSizeOfRecordInBytes[1];
             iirData[10] = totalSizeOfRecordInBytes[2];
             iirData[11] = totalSizeOfRecordInBytes[3];

             return iirData;

             }
}
