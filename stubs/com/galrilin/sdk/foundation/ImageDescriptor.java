/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.FingerPalmImpressionType;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.QualityProfile;
import com.galrilin.sdk.foundation.Types.StandardIrisImageType;

/** The settings of one image to process, and after processing its results. */
public class ImageDescriptor extends Handle {

	private final Modality modality;
	private int dpi = 500;
	private Instance instance = Instance.Unknown;
	private FingerPalmImpressionType impressionType = FingerPalmImpressionType.FingerImpressionLivePlain;
	private int fingerPalmRotationTolerance = 0;
	private QualityProfile qualityProfile = QualityProfile.NoChecks;
	private LandmarkList manualLandmarkList = null;
	private StandardIrisImageType irisOutputISOImageType = StandardIrisImageType.UnCropped;

	// results
	private int quality = 0;
	private LandmarkList autoLandmarkList = new LandmarkList();
	private Image irisOutputISOImage = null;

	public ImageDescriptor(Modality modality) {
		this.modality = modality;
	}

	/** A copy of the settings and results, which lives on after the original is disposed. */
	ImageDescriptor(ImageDescriptor other) {
		this(other.modality);
		dpi = other.dpi;
		instance = other.instance;
		impressionType = other.impressionType;
		fingerPalmRotationTolerance = other.fingerPalmRotationTolerance;
		qualityProfile = other.qualityProfile;
		manualLandmarkList = other.manualLandmarkList;
		irisOutputISOImageType = other.irisOutputISOImageType;
		quality = other.quality;
		setAutoLandmarkList(new LandmarkList(other.autoLandmarkList));
		setIrisOutputISOImage(other.irisOutputISOImage == null ? null : new Image(other.irisOutputISOImage));
	}

	/** Disposes the results it owns with it. */
	@Override
	public synchronized void dispose() {
		autoLandmarkList.dispose();
		if (irisOutputISOImage != null) {
			irisOutputISOImage.dispose();
		}
		super.dispose();
	}

	public Modality getModality() {
		return modality;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	public int getDPI() {
		return dpi;
	}

	public void setInstance(Instance instance) {
		this.instance = instance;
	}

	public Instance getInstance() {
		return instance;
	}

	public void setImpressionType(FingerPalmImpressionType impressionType) {
		this.impressionType = impressionType;
	}

	public FingerPalmImpressionType getImpressionType() {
		return impressionType;
	}

	public void setFingerPalmRotationTolerance(int fingerPalmRotationTolerance) {
		this.fingerPalmRotationTolerance = fingerPalmRotationTolerance;
	}

	public int getFingerPalmRotationTolerance() {
		return fingerPalmRotationTolerance;
	}

	public void setQualityProfile(QualityProfile qualityProfile) {
		this.qualityProfile = qualityProfile;
	}

	public QualityProfile getQualityProfile() {
		return qualityProfile;
	}

	public void setManualLandmarkList(LandmarkList manualLandmarkList) {
		this.manualLandmarkList = manualLandmarkList;
	}

	public LandmarkList getManualLandmarkList() {
		return manualLandmarkList;
	}

	public void setIrisOutputISOImageType(StandardIrisImageType irisOutputISOImageType) {
		this.irisOutputISOImageType = irisOutputISOImageType;
	}

	public StandardIrisImageType getIrisOutputISOImageType() {
		return irisOutputISOImageType;
	}

	/** The quality found in processing, 0 (worst) to 100 (best). */
	public int getQuality() {
		return quality;
	}

	void setQuality(int quality) {
		this.quality = quality;
	}

	/** The landmarks found in processing. */
	public LandmarkList getAutoLandmarkList() throws CustomException {
		return new LandmarkList(autoLandmarkList);
	}

	void setAutoLandmarkList(LandmarkList autoLandmarkList) {
		this.autoLandmarkList.dispose();
		this.autoLandmarkList = autoLandmarkList;
	}

	/** A copy of the iris image of the requested StandardIrisImageType, made in processing; the caller disposes it. */
	public Image getIrisOutputISOImage() throws CustomException {
		if (irisOutputISOImage == null) {
			throw new CustomException("No iris output image: the descriptor has not been processed");
		}
		return new Image(irisOutputISOImage);
	}

	void setIrisOutputISOImage(Image irisOutputISOImage) {
		if (this.irisOutputISOImage != null) {
			this.irisOutputISOImage.dispose();
		}
		this.irisOutputISOImage = irisOutputISOImage;
	}
}
