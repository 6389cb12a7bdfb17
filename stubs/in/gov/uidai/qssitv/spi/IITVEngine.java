/* Stand-in for the host service's engine interface (not available here): the calls the host makes on L1ITVEngine. */
package in.gov.uidai.qssitv.spi;

import in.gov.uidai.qssitv.model.BiometricError;
import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;

import java.util.List;
import java.util.Map;

public interface IITVEngine {

	List<BiometricTemplate> getFingerTemplate(byte[] input, List<BiometricPosition> missingfingers, int age, boolean iso);

	List<BiometricTemplate> getFaceTemplate(byte[] input, boolean iso);

	List<BiometricTemplate> getIrisTemplate(byte[] input, boolean iso);

	BiometricError insertFaceRecord(String encounterId, List<BiometricTemplate> faceRecords);

	BiometricError insertFingerRecord(String encounterId, List<BiometricTemplate> fingerRecords);

	BiometricError insertIrisRecord(String encounterId, List<BiometricTemplate> irisRecords);

	void clearRecords();

	Map<String, Double> identifyFace(List<BiometricTemplate> faceRecords, double threshold);

	Map<String, Double> identifyIris(List<BiometricTemplate> irisRecords, double threshold);

	Map<String, Double> identifyFinger(List<BiometricTemplate> fingerRecords, int age, double threshold);

	double verifyFinger(List<BiometricTemplate> probeRecord, List<BiometricTemplate> galleryRecord);

	double verifyIris(List<BiometricTemplate> probeRecord, List<BiometricTemplate> galleryRecord);

	double verifyFace(List<BiometricTemplate> probeRecord, List<BiometricTemplate> galleryRecord);

	boolean supportsFace();

	boolean supportsFinger();

	boolean supportsIris();
}
