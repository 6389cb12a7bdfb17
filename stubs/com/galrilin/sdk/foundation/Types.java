/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

public class Types {

	public enum Modality {
		Unknown, Fingerprint, Face, Iris
	}

	/** Finger instances carry their ISO 19794 finger position code. */
	public enum Instance {
		Unknown(0), FingerUnknown(0),
		FingerRightThumb(1), FingerRightIndex(2), FingerRightMiddle(3), FingerRightRing(4), FingerRightLittle(5),
		FingerLeftThumb(6), FingerLeftIndex(7), FingerLeftMiddle(8), FingerLeftRing(9), FingerLeftLittle(10),
		FingerPlainRightThumb(11), FingerPlainLeftThumb(12),
		FingerPlainRightSlap(13), FingerPlainLeftSlap(14), FingerPlainThumbs(15),
		IrisRight(0), IrisLeft(0), FaceFrontal(0);

		private final int isoPosition;

		Instance(int isoPosition) {
			this.isoPosition = isoPosition;
		}

		int getIsoPosition() {
			return isoPosition;
		}
	}

	public enum TemplateCreationType {
		Gallery, Probe
	}

	public enum QualityProfile {
		NoChecks, MinChecks, FingerSlapChecks, FingerChecksA, FaceFullfrontalCandidateChecks, FaceFullfrontalGeometryChecks
	}

	public enum FingerPalmImpressionType {
		FingerImpressionLivePlain
	}

	public enum ImageChannelSequence {
		Gray, Rgb
	}

	public enum ImageDataOrder {
		Pixel, Plane
	}

	public enum ImageFormat {
		Bmp, Jpeg, Jpeg2000, Png, Wsq
	}

	public enum LandmarkType {
		IrisCenter, PupilCenter, EyeLeft, EyeRight
	}

	public enum QualityCheckType {
		SlapPlacement, SlapCentering, SlapPressHeavy, SlapWetness, SlapDryness, SlapPressLight
	}

	public enum StandardFaceImageGenerationMode {
		FaceIso
	}

	public enum StandardFaceImageType {
		FaceFullFrontal
	}

	public enum StandardTemplateType {
		IsoRecord, IsoRecordSimple
	}

	public enum StandardIrisImageType {
		UnCropped, Cropped, CroppedAndMasked
	}

	public enum Algorithm {
		Iris2PiSdk
	}
}
