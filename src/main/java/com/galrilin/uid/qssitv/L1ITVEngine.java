/*
 * Provides template creation, 1:1 verification and 1:N identification for face, finger and iris
 * through the IITVEngine interface, with each capability switched on by a flag read from a
 * properties file under the home folder. Construction resolves the home folder and loads the
 * configuration. It then fills fixed-size fair blocking queues with template-creator and verifier
 * handles, and opens one disk-backed TemplateMatcher gallery per enabled identification modality.
 * Creation and verification calls borrow a handle with take and return it with offer in a finally
 * block, so concurrent callers wait for a free handle rather than share one. Gallery inserts,
 * identification and clearing serialize on one fair static lock, under which static per-modality
 * counters hand out new person and transaction IDs. Raw matcher scores are multiplied by 10 and
 * passed through configurable scale-and-shift mappings that clamp at zero.
 */
package com.galrilin.uid.qssitv;

import com.galrilin.sdk.foundation.Blob;
import com.galrilin.sdk.foundation.Common;
import com.galrilin.sdk.foundation.CustomException;
import com.galrilin.sdk.foundation.IdRecord;
import com.galrilin.sdk.foundation.ProbeDescriptor;
import com.galrilin.sdk.foundation.ResultList;
import com.galrilin.sdk.foundation.TemplateMatcher;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;
import com.galrilin.sdk.foundation.Verifier;

import in.gov.uidai.qssitv.model.BiometricError;
import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;
import in.gov.uidai.qssitv.spi.IITVEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Most configuration, the pools, the ID counters and the lock are static and shared by every
 * instance, while the three matchers are per instance. Constructing another engine rereads the
 * configuration and replaces the static pools with new ones.
 */
public class L1ITVEngine implements IITVEngine {

	/** Static version attribute derived from the version.java */
	public static String getVersion() {
		return Version.version;
	}

	/**
	 * All relavant globals are stored in this file (has to be in $l1_home/conf/
	 */
	private static final String CONFIG_FILE_NAME = "/conf/l1itvengine.properties";

	/**
	 * Identification galleries. Each stays null unless its identification flag is on and
	 * initializeGallery succeeds for it. clearRecords disposes them and then opens replacements.
	 */
	private TemplateMatcher _faceMatcher = null;
	private TemplateMatcher _irisMatcher = null;
	private TemplateMatcher _fingerMatcher = null;

	/**
	 * These paths are relative to the home folder; getHomeFolder() is prepended wherever they are
	 * used, so the face gallery lives under the home folder's cache/Face directory.
	 */
	private String _faceCachePath = "/cache/Face";
	private String _fingerCachePath = "/cache/Finger";
	private String _irisCachePath = "/cache/Iris";

	/**
	 * Highest person and transaction ID issued per gallery. Each is seeded from the matcher's
	 * getMaxTransactionId in initializeGallery and pre-incremented under WL_LOCK for every insert,
	 * so with a stored maximum of 41 the next record gets 42. Being static, each counter is shared
	 * by all instances.
	 */
	private static long _faceMaxTransactionID = 0;
	private static long _fingerMaxTransactionID = 0;
	private static long _irisMaxTransactionID = 0;
	// The lock is a fair static lock, shared by all instances.
	private static final ReentrantLock WL_LOCK = new ReentrantLock(true);

	/**
	 * Pool of L1QSSEngine(face) to create templates from the parent engine
	 */

	private static BlockingQueue<L1QSSEngine> _faceTemplateCreatorHandlePool = null;

	/**
	 * Pool of L1QSSEngine(finger) to create templates from the parent engine
	 */

	private static BlockingQueue<L1QSSEngine> _fingerTemplateCreatorHandlePool = null;

	/**
	 * Pool of L1QSSEngine(iris) to create templates from the parent engine
	 */

	private static BlockingQueue<L1QSSEngine> _irisTemplateCreatorHandlePool = null;

	/**
	 * Pool of Verifier(face) to perform 1:1 match in-process
	 */

	private static BlockingQueue<Verifier> _faceVerificationHandlePool = null;

	/**
	 * Pool of Verifier(finger) to perform 1:1 match in-process
	 */

	private static BlockingQueue<Verifier> _fingerVerificationHandlePool = null;

	/**
	 * Pool of Verifier(iris) to perform 1:1 match in-process
	 */

	private static BlockingQueue<Verifier> _irisVerificationHandlePool = null;

	/**
	 * Flag - Face Template Creation
	 */
	private static boolean _faceTemplateCreation = false;

	/**
	 * Flag - Finger Template Creation
	 */
	private static boolean _fingerTemplateCreation = false;

	/**
	 * Flag - Iris Template Creation
	 */
	private static boolean _irisTemplateCreation = false;

	/**
	 * Flag - Face Verification
	 */
	private static boolean _faceVerification = false;

	/**
	 * Flag - Finger Verification
	 */
	private static boolean _fingerVerification = false;

	/**
	 * Flag - Iris Verification
	 */
	private static boolean _irisVerification = false;

	/**
	 * Flag - Face Identification
	 */
	private static boolean _faceIdentification = false;

	/**
	 * Flag - Finger Identification
	 */
	private static boolean _fingerIdentification = false;

	/**
	 * Flag - Iris Identification
	 */
	private static boolean _irisIdentification = false;

	/**
	 * Flag - Iris Verification Rotate 180
	 */
	private static boolean _irisVerificationRotate180 = false;
	
	/**
	 * Flag - Finger Verification score correction
	 */
	private static boolean _fingerVerificationEnableScoreCorrection = false;

	/**
	 * Number of QSSEngine(face) Creator Handles
	 */
	private static int _faceTemplateCreationThreads = 1;

	/**
	 * Number of QSSEngine(finger) Creator Handles
	 */
	private static int _fingerTemplateCreationThreads = 1;

	/**
	 * Number of QSSEngine(iris) Creator Handles
	 */
	private static int _irisTemplateCreationThreads = 1;

	/**
	 * Number of Verifier(face) Handles
	 */
	private static int _faceVerificationThreads = 1;
	

	
	
	/**
	 * Finger Verification Score Scale
	 */
	private static double _fingerVerificationScoreScale = 1;
	
	/**
	 * Finger Verification Score Shift
	 */
	private static double _fingerVerificationScoreShift = 0;
	
	/**
	 * Finger Identification Score Scale
	 */
	private static double _fingerIdentificationScoreScale = 1;
	
	/**
	 * Finger Identification Score Shift
	 */
	private static double _fingerIdentificationScoreShift = 0;
	
	/**
	 * Finger Verification Number Of Matches Factor.
	 */
	private static double _fingerVerificationNumberOfMatchesFactor = 1;
	
	/**
	 * Iris Score Scale
	 */
	private static double _irisScoreScale = 1;
	
	/**
	 * Iris Score Shift
	 */
	private static double _irisScoreShift = 0;
	
	
	/**
	 * Face Score Scale
	 */
	private static double _faceScoreScale = 1;
	
	/**
	 * Face Score Shift
	 */
	private static double _faceScoreShift = 0;

	
	/**
	 * Number of Verifier(finger) Handles
	 */
	private static int _fingerVerificationThreads = 1;
	
	/**
	 * Number of Verifier(iris) Handles
	 */
	private static int _irisVerificationThreads = 1;

	/**
	 * The logging handle
	 */
	private static final Logger L1_LOGGER = Logger.getLogger(L1ITVEngine.class);
	
	
	/**
	 * Platform line separator, used to lay out the multi-line configuration summary that
	 * loadConfig logs.
	 */
	private static final String newLine = System.getProperty("line.separator");

	/**
	 * Holds the home folder after its first fully successful check. It stays null after a failed
	 * check, so the next call runs every check again. It is read and written only inside the
	 * synchronized getHomeFolder.
	 */
	static String cachedHomeFolder = null;

	static {
		// Runs once when the class is loaded, before any constructor or static method call.
		L1_LOGGER.info("Loading : " + Version.version);
	}

	/**
	 * Searches for the environment/property variable called "L1_HOME". The
	 * content of "L1_HOME" must be a valid path inside which a folder called
	 * "conf" must exist.
	 * 
	 * @return the content of the env/property "L1_HOME"
	 * @throws RuntimeException
	 *             when the environment "L1_HOME" is not set.
	 * @throws RuntimeException
	 *             when the environment "L1_HOME" does not contain a folder
	 *             called "conf".
	 */
	static synchronized String getHomeFolder() {
		// Only the first successful call performs the checks and sets the foundation configuration
		// path; every later call returns the cached value without touching the file system.
		if (cachedHomeFolder == null) {
			// The environment variable takes precedence. The JVM system property of the same name
			// is consulted only when the variable is absent.
			String homeFolder = System.getenv("L1_HOME");
			if (homeFolder == null) {
				homeFolder = System.getProperty("L1_HOME");
			}
			L1_LOGGER.info("'L1_HOME' is set to : " + homeFolder);

			// check homeFolder
			if (homeFolder == null) {
				L1_LOGGER.fatal("'L1_HOME' is not set");
				throw new RuntimeException("'L1_HOME' is not set");
			}
			// The conf folder, which holds this engine's properties file, must be readable. The
			// config folder, checked after the foundation path is set, must be readable as well.
			// Otherwise the call throws RuntimeException and nothing is cached.
			if (!(new File(homeFolder + "/conf").canRead())) {
				L1_LOGGER
						.fatal("not able to find/read 'conf' folder inside 'L1_HOME'");
				throw new RuntimeException(
						"not able to find/read 'conf' folder inside 'L1_HOME'");
			}

			// check foundationFolder
			try {
				L1_LOGGER
						.info("setting foundation folder to : " + homeFolder);
				// Sets the foundation library's global configuration path to the home folder. The
				// constructor reaches this through getHomeFolder before it builds any Verifier or
				// TemplateMatcher.
				Common.setGlobalConfigurationPath(homeFolder);
				if (!(new File(homeFolder + "/config").canRead())) {
					L1_LOGGER
							.fatal("not able to find/read 'config' folder inside 'L1_HOME'");
					throw new RuntimeException(
							"not able to find 'config' folder inside 'L1_HOME'");
				}
			} catch (CustomException ex) {
				L1_LOGGER.fatal("failed to resolve foundation folder", ex);
				throw new RuntimeException("failed to resolve foundation folder", ex);
			}
			L1_LOGGER.info("'L1_HOME' check ok");
			// Assigned only after every check has passed, so a partially checked folder is never
			// returned.
			cachedHomeFolder = homeFolder;
		}
		return cachedHomeFolder;
	}

	/**
	 * The default constructor
	 */
	public L1ITVEngine() {
		// Only CustomException from the foundation library is caught here; it is logged and leaves
		// the engine partly built. RuntimeException from getHomeFolder propagates out of the
		// constructor unhandled. So does the IllegalArgumentException that the ArrayBlockingQueue
		// constructor throws for a thread count below 1.
		try {
			// Flags and thread counts must be loaded first, because every pool size and every
			// gallery created below depends on them.
			loadConfig(getHomeFolder() + CONFIG_FILE_NAME);
			if (_faceTemplateCreation) {
				// A fair queue with capacity equal to the configured thread count, filled with
				// exactly that many handles. take() later blocks while all handles are out, which
				// caps concurrent face template creation at that count; with 4 threads, a fifth
				// caller waits until one of the four returns its handle.
				_faceTemplateCreatorHandlePool = 
					new ArrayBlockingQueue<L1QSSEngine>(_faceTemplateCreationThreads, true);
				for (int i=0;i<_faceTemplateCreationThreads;i++) {
					L1_LOGGER.info("Intializing the Face Template Creator : " + i);
					_faceTemplateCreatorHandlePool.add(new L1QSSEngine(true, false, false));
				}
			}

			if (_fingerTemplateCreation) {
				// Besides finger template creation, insertRecord, identify and verifyFinger borrow
				// from this pool to convert between ISO and proprietary templates. All of these
				// calls compete for the same handles.
				_fingerTemplateCreatorHandlePool = 
					new ArrayBlockingQueue<L1QSSEngine>(_fingerTemplateCreationThreads, true);
				for (int i=0;i<_fingerTemplateCreationThreads;i++) {
					L1_LOGGER.info("Intializing the Finger Template Creator : " + i);
					_fingerTemplateCreatorHandlePool.add(new L1QSSEngine(false, true, false));
				}
			}

			if (_irisTemplateCreation) {
				_irisTemplateCreatorHandlePool = 
					new ArrayBlockingQueue<L1QSSEngine>(_irisTemplateCreationThreads, true);
				for (int i=0;i<_irisTemplateCreationThreads;i++) {
					L1_LOGGER.info("Intializing the Iris Template Creator : " + i);
					_irisTemplateCreatorHandlePool.add(new L1QSSEngine(false, false, true));
				}
			}
				
			if (_faceVerification) {
				// Each Verifier is constructed with a per-modality pipeline name. The three
				// verifier pools are sized and filled the same way as the creator pools.
				_faceVerificationHandlePool = 
					new ArrayBlockingQueue<Verifier>(_faceVerificationThreads, true);
				for (int i=0;i<_faceVerificationThreads;i++) {
					L1_LOGGER.info("Intializing the Face Verifier : " + i);
					_faceVerificationHandlePool.add(new Verifier("verify_engine_face"));
				}
			}

			if (_fingerVerification) {
				_fingerVerificationHandlePool = 
					new ArrayBlockingQueue<Verifier>(_fingerVerificationThreads, true);
				for (int i=0;i<_fingerVerificationThreads;i++) {
					L1_LOGGER.info("Intializing the Finger Verifier : " + i);
					_fingerVerificationHandlePool.add(new Verifier("verify_engine_finger"));
				}
			}

			if (_irisVerification) {
				_irisVerificationHandlePool = 
					new ArrayBlockingQueue<Verifier>(_irisVerificationThreads, true);
				for (int i=0;i<_irisVerificationThreads;i++) {
					L1_LOGGER.info("Intializing the Iris Verifier : " + i);
					_irisVerificationHandlePool.add(new Verifier("verify_engine_iris"));
				}
			}
			
			L1_LOGGER.info("Intializing the Galleries");
			// Galleries are opened last, after all pools exist. A CustomException raised while
			// opening them is caught below, leaving the pools built while later galleries may stay
			// null.
			initializeGallery();
		}
		catch (CustomException ex) {
			L1_LOGGER.error(null, ex);
		}
	}

	/**
	 * Creates finger templates.
	 * 
	 * @param input
	 *            The finger input data to create the templates from.
	 * 
	 * @param missingfingers
	 *            List of fingers that are missing. So that only the remaining
	 *            fingers will be processed.
	 * 
	 * @return one or more Finger templates (Foundation or ISO: each
	 *         BiometricTemplate contains the template byte array).. returns null
	 *         when there was an error.
	 */
	public List<BiometricTemplate> getFingerTemplate(byte[] input, List<BiometricPosition> missingfingers, int age, boolean iso) {
		// A disabled capability returns null rather than throwing. That is the same result as a
		// failure below, so callers can tell the two apart only through the log.
		if (!_fingerTemplateCreation) {
			L1_LOGGER.warn("ITVEngine is not initialized to create finger templates - check your config");
			return null;
		}
		
		L1QSSEngine _qssEngine = null;
		try {
			/* Checkout the QSSEngine(finger) from the pool */
			_qssEngine = _fingerTemplateCreatorHandlePool.take();
			L1_LOGGER.info("Creating Finger Templates");
			// When iso is true, the freshly created templates are converted again with the same
			// handle before it is released. The converted list is returned in place of the
			// proprietary one.
			List<BiometricTemplate> proprietaryTemplates = _qssEngine.getTemplatesForFinger(input,
					missingfingers, iso);
			if (iso) {
				L1_LOGGER.info("Converting to ISO");
				return _qssEngine.convertProprietaryTemplateToISO(proprietaryTemplates, iso);
			}
			L1_LOGGER.info("Done Creating Finger Templates");
			return proprietaryTemplates;
		} catch (Exception ex) {
			L1_LOGGER.error("Failed to retrieve QSSEngine(finger) / Error during get Finger Template",ex);
		} finally {
			L1_LOGGER.info("Releasing QSSEngine(finger)");
			/* Return the handle back to the pool */
			_fingerTemplateCreatorHandlePool.offer(_qssEngine);
		}
		// Reached only after an exception was caught and logged above.
		return null;
	}

	/**
	 * Creates face templates.
	 * 
	 * @param input
	 *            The face image to create the templates from.
	 * 
	 * @return one or more Face templates (each BiometricTemplate contains the
	 *         template byte array).. returns null when there was an error.
	 */
	public List<BiometricTemplate> getFaceTemplate(byte[] input, boolean iso) {
		if (!_faceTemplateCreation) {
			L1_LOGGER.warn("ITVEngine is not initialized to create face templates - check your config");
			return null;
		}
		L1QSSEngine _qssEngine = null;
		try {
			/* Checkout the QSSEngine(face) from the pool */
			_qssEngine = _faceTemplateCreatorHandlePool.take();
			L1_LOGGER.info("Creating Face Templates");
			return _qssEngine.getTemplatesForFace(input, true);
		} catch (Exception ex) {
			L1_LOGGER.error("Failed to retrieve QSSEngine(face) / Error during get Face Template",ex);
		} finally {
			L1_LOGGER.info("Releasing QSSEngine(face)");
			/* Return the handle back to the pool */
			_faceTemplateCreatorHandlePool.offer(_qssEngine);
		}
		return null;
	}

	/**
	 * Creates iris templates.
	 * 
	 * @param input
	 *            The iris image to create the templates from.
	 * 
	 * @return one or more Iris templates (each BiometricTemplate contains the
	 *         template byte array).. returns null when there was an error.
	 */

	public List<BiometricTemplate> getIrisTemplate(byte[] input, boolean iso) {
		if (!_irisTemplateCreation) {
			L1_LOGGER.warn("ITVEngine is not initialized to create iris templates - check your config");
			return null;
		}
		L1QSSEngine _qssEngine = null;
		try {
			/* Checkout the QSSEngine(iris) from the pool */
			_qssEngine = _irisTemplateCreatorHandlePool.take();
			L1_LOGGER.info("Creating Iris Templates");
			return _qssEngine.getTemplatesForIris(input);
		} catch (Exception ex) {
			L1_LOGGER.error("Failed to retrieve QSSEngine(iris) / Error during get Iris Template",ex);
		} finally {
			L1_LOGGER.info("Releasing QSSEngine(iris)");
			/* Return the handle back to the pool */
			_irisTemplateCreatorHandlePool.offer(_qssEngine);
		}
		return null;
	}

	/**
	 * Insert a Face record to the galleries
	 * 
	 * @param encounterId
	 * @param faceRecords
	 * @return - null if 'ok', otherwise BiometricError
	 */
	public BiometricError insertFaceRecord(String encounterId,
			List<BiometricTemplate> faceRecords) {
		// All three insert methods delegate to insertRecord. It returns null on success and a
		// BiometricError carrying a message otherwise.
		return insertRecord(Modality.Face, encounterId, faceRecords);
	}

	/**
	 * Insert a Finger record to the galleries
	 * 
	 * @param encounterId
	 * @param fingerRecords
	 * @return - null if 'ok', otherwise BiometricError
	 */
	public BiometricError insertFingerRecord(String encounterId,
			List<BiometricTemplate> fingerRecords) {
		return insertRecord(Modality.Fingerprint, encounterId, fingerRecords);
	}

	/**
	 * Insert a Iris record to the galleries
	 * 
	 * @param encounterId
	 * @param irisRecords
	 * @return - null if 'ok', otherwise BiometricError
	 */
	public BiometricError insertIrisRecord(String encounterId, List<BiometricTemplate> irisRecords) {
		return insertRecord(Modality.Iris, encounterId, irisRecords);
	}

	/**
	 * Validates the request, then does the insertion under WL_LOCK. There it assigns the next ID,
	 * keeps the best-quality template per position and converts ISO templates to proprietary form.
	 * Finally it adds one IdRecord holding all kept samples to the modality's gallery.
	 */
	private BiometricError insertRecord(Modality modality, String encounterId, List<BiometricTemplate> records) {

		boolean modAvailable = false;
		String modName = "";

		// Maps the modality to its identification flag and a name used in messages. An unlisted
		// modality leaves the flag false and is rejected by the availability check below.
		switch (modality) {
			case Fingerprint: {
				modAvailable = _fingerIdentification;
				modName = "fingerprint";
				break;
			}
			case Iris: {
				modAvailable = _irisIdentification;
				modName = "iris";
				break;
			}
			case Face: {
				modAvailable = _faceIdentification;
				modName = "face";
				break;
			}
			default: {
				break;
			}
		}

		// One error object serves every failure path; only its message differs.
		BiometricError error = new BiometricError();
		error.setErrorMessage("");

		// The null check runs before the flag check. A null list therefore reports 'Incoming
		// record is null' even when identification for the modality is disabled.
		if (records == null) {
			String errorMessage = "Incoming record is null.";
			error.setErrorMessage(errorMessage);
			L1_LOGGER.error(errorMessage);
			return error;
		}

		if (!modAvailable) {
			String errorMessage = "ITVEngine is not initialized to identify " + modName + " templates - check your config.";
			error.setErrorMessage(errorMessage);
			L1_LOGGER.error(errorMessage);
			return error;
		}

		// Rejects an encounter ID whose encoded byte count, under the platform default charset,
		// differs from its character count. With UTF-8, 'é' is one char but two bytes, so it is
		// refused. A null encounterId throws NullPointerException here, outside every catch in
		// this method.
		if (encounterId.length() != (encounterId.getBytes()).length) {
			String errorMessage = "Encounter Id contains special characters, only ASCII characters supported.";
			error.setErrorMessage(errorMessage);
			L1_LOGGER.error(errorMessage);
			return error;
		}

		int maxEncounterIdSize = 0;

		try {
			switch (modality) {
				case Fingerprint:{
					// The matcher reports the largest SID it stores. With a size of 32, a
					// 33-character ID is refused. Comparing characters is equivalent to comparing
					// bytes because of the check above.
					maxEncounterIdSize = _fingerMatcher.getSIDSize();
					break;
				}
				case Iris: {
					maxEncounterIdSize = _irisMatcher.getSIDSize();
					break;
				}
				case Face: {
					maxEncounterIdSize = _faceMatcher.getSIDSize();
					break;
				}
				default: {
					break;
				}
			}
			if (encounterId.length() > maxEncounterIdSize) {
				String errorMessage = "Encounter Id too long. Maximum length is " + maxEncounterIdSize + ".";
				error.setErrorMessage(errorMessage);
				L1_LOGGER.error(errorMessage);
				return error;
			}
		} catch (CustomException ex) {
			String errorMessage = "Get maximum length of Encounter Id failed";
			error.setErrorMessage(errorMessage);
			L1_LOGGER.error(errorMessage);
			return error;
		}

		// Exception expected when encounter id not found.
		try {
			// A lookup that returns normally means the SID is already stored, so falling out of
			// the switch reports a duplicate. The insertion itself lives in the catch block, which
			// is reached only when the lookup throws CustomException.
			switch (modality) {
				case Fingerprint:{
					_fingerMatcher.getTransactionIDFromSID(encounterId.getBytes());
					break;
				}
				case Iris: {
					_irisMatcher.getTransactionIDFromSID(encounterId.getBytes());
					break;
				}
				case Face: {
					_faceMatcher.getTransactionIDFromSID(encounterId.getBytes());
					break;
				}
				default: {
					break;
				}
			}
			String errorMessage = "Encounter with id: '" + encounterId + "' already exists in database.";
			error.setErrorMessage(errorMessage);
			L1_LOGGER.error(errorMessage);
			return error;
		} catch (CustomException ex) {
			IdRecord galleryIDRecord = null;
			IdRecord tmpIDRecord = null;
			Blob galleryBlob = null;
			String executionStep = "";
			L1QSSEngine _qssEngine = null;

			try {
				executionStep = "Try to get WL_LOCK.";
				// The lock is taken inside the try, so the finally always unlocks. Holding it
				// serializes ID assignment and gallery writes with identify and clearRecords.
				WL_LOCK.lock();

				galleryIDRecord = new IdRecord();

				executionStep = "Set IDs on " + modName + " gallery IdRecord.";
				galleryIDRecord.setSID(encounterId.getBytes());
				switch (modality) {
					case Fingerprint:{
						// Person ID and transaction ID are both set to the pre-incremented
						// counter, so 41 becomes 42 for both. The counter advances before any
						// template is checked, so a record rejected later in this block still uses
						// up its number.
						galleryIDRecord.setPersonId(++_fingerMaxTransactionID);
						galleryIDRecord.setTransactionId(_fingerMaxTransactionID);
						break;
					}
					case Iris: {
						galleryIDRecord.setPersonId(++_irisMaxTransactionID);
						galleryIDRecord.setTransactionId(_irisMaxTransactionID);
						break;
					}
					case Face: {
						galleryIDRecord.setPersonId(++_faceMaxTransactionID);
						galleryIDRecord.setTransactionId(_faceMaxTransactionID);
						break;
					}
					default: {
						break;
					}
				}

				// Running sample index for the assembled record. It is pre-incremented on use, so
				// the first kept template gets 1.
				int index = 0;

				// Perform selection of 'best' gallery template by position / quality
				executionStep = "Perform best shot analysis (" + modName + ").";

				Map<Instance, byte[]> bestShotMap = new HashMap<Instance, byte[]>(); // best shot map will contain exactly one template per instance (best one)
				Map<Instance, Float> bestQualityMap = new HashMap<Instance, Float>(); // best quality map will contain exactly one quality value per instance
				// Each template's position is mapped to an Instance, and one unmapped position
				// rejects the whole record. For a repeated position, only a strictly higher
				// quality replaces the stored template, so on a tie the first template seen is
				// kept.
				for (BiometricTemplate gallery : records) {
					Instance instance = Instance.Unknown;
					switch (modality) {
						case Fingerprint:{
							instance = L1QAModule.convertToFingerInstance(L1_LOGGER, gallery.getBiometricPosition()); break;
						}
						case Iris: {
							instance = L1QAModule.convertToIrisInstance(L1_LOGGER, gallery.getBiometricPosition()); break;
						}
						case Face: {
							instance = L1QAModule.convertToFaceInstance(L1_LOGGER, gallery.getBiometricPosition()); break;
						}
						default: {
							
							break;
						}
					}
					if (instance == Instance.Unknown) {
						String errorMessage = "Execution step: " + executionStep + ": Biometric position of gallery template is Unknown.";
						error.setErrorMessage(errorMessage);
						L1_LOGGER.error(errorMessage);
						return error;
					}
					if (bestShotMap.containsKey(instance)) { // In case the position of the gallery template is already contained in the best shot map.
						byte[] galleryTemplate = (gallery.getGalleryTemplate());
						if (galleryTemplate == null) {
							String errorMessage = "Execution step: " + executionStep + ": gallery template is null.";
							error.setErrorMessage(errorMessage);
							L1_LOGGER.error(errorMessage);
							return error;
						}
						// Unboxes the best quality stored so far for this instance. The two maps
						// always gain an entry for an instance together, so the value is present
						// here.
						float currentBestQuality = bestQualityMap.get(instance);
						float quality = 0.0f;
						// For an ISO finger template (isFMR true), the quality is the byte at
						// offset 26 of the array, taken as stored. Every other template is wrapped
						// in a temporary one-sample IdRecord so the foundation library can report
						// the sample quality.
						if (modality == Modality.Fingerprint && L1QAModule.isFMR(galleryTemplate)) {
							quality = galleryTemplate[26];
						}
						else {
							executionStep = "Extract quality from proprietary " + modName + " template.";
							galleryBlob = new Blob();
							galleryBlob.setData(galleryTemplate);

							tmpIDRecord = new IdRecord();
							tmpIDRecord.addSerializedSample(modality,
									instance, 1, galleryBlob);
							quality = tmpIDRecord.getSampleQuality(modality,
									instance, 1);

							// The temporary blob and record are disposed and nulled at once, so
							// the finally block does not dispose them a second time.
							galleryBlob.dispose();
							galleryBlob = null;
							tmpIDRecord.dispose();
							tmpIDRecord = null;
						}
						if (quality > currentBestQuality) {
							bestShotMap.put(instance, galleryTemplate);
							bestQualityMap.put(instance, quality);
						}
					} else {
						byte[] galleryTemplate = (gallery.getGalleryTemplate());
						if (galleryTemplate == null) {
							String errorMessage = "Execution step: " + executionStep + ": gallery template is null.";
							error.setErrorMessage(errorMessage);
							L1_LOGGER.error(errorMessage);
							return error;
						}

						float quality = 0.0f;
						if (modality == Modality.Fingerprint && L1QAModule.isFMR(galleryTemplate)) {
							quality = galleryTemplate[26];
						}
						else {
							executionStep = "Extract quality from proprietary " + modName + " template.";
							galleryBlob = new Blob();
							galleryBlob.setData(galleryTemplate);

							tmpIDRecord = new IdRecord();
							tmpIDRecord.addSerializedSample(modality,
									instance, 1, galleryBlob);
							quality = tmpIDRecord.getSampleQuality(modality,
									instance, 1);

							galleryBlob.dispose();
							galleryBlob = null;
							tmpIDRecord.dispose();
							tmpIDRecord = null;
						}
						// The first template for a position is kept unconditionally, whatever its
						// quality, and becomes the value later templates must beat.
						bestShotMap.put(instance, galleryTemplate);
						bestQualityMap.put(instance, quality);
					}
				}

				// Assemble gallery
				executionStep = "Assemble gallery " + modName + " IdRecord.";

				// HashMap iteration order decides which sample gets which index, so the numbering
				// does not follow the input list order.
				Iterator<Entry<Instance, byte[]>> iter = bestShotMap
						.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<Instance, byte[]> galleryEntry = iter.next();
					
					byte[] galleryTemplate = galleryEntry.getValue();

					galleryBlob = new Blob();

					Instance instance = galleryEntry.getKey();
					
					// Any template recognized as ISO is converted here, borrowing a finger creator
					// handle. If conversion returns null, the early return leaves the handle in
					// _qssEngine, and the finally puts it back in the pool.
					if (L1QAModule.isFMR(galleryTemplate)) {
						executionStep = "Taking QSSEngine(finger).";
						_qssEngine = _fingerTemplateCreatorHandlePool.take();

						executionStep = "Convert ISO to proprietary template.";

						galleryTemplate = _qssEngine.convertIsoToProprietaryTemplate(
								galleryTemplate, instance, TemplateCreationType.Gallery);
						if (galleryTemplate == null) {
							String errorMessage = "Execution step: " + executionStep + ": gallery template is null.";
							error.setErrorMessage(errorMessage);
							L1_LOGGER.error(errorMessage);
							return error;
						}
						executionStep = "Releasing QSSEngine(finger).";
						_fingerTemplateCreatorHandlePool.offer(_qssEngine);
						_qssEngine = null;
					}

					galleryBlob.setData(galleryTemplate);
					
					executionStep = "Add serialized Sample to IdRecord.";
					galleryIDRecord.addSerializedSample(modality,
							instance, ++index, galleryBlob);
					galleryBlob.dispose();
					galleryBlob = null;

				}

				executionStep = "Add IdRecord to " + modName + " gallery.";
				// Every branch returns null on success. The finally still runs afterwards,
				// unlocking and disposing galleryIDRecord as on every other path.
				switch (modality) {
					case Fingerprint:{
						_fingerMatcher.add(galleryIDRecord);
						return null;
					}
					case Iris: {
						_irisMatcher.add(galleryIDRecord);
						return null;
					}
					case Face: {
						_faceMatcher.add(galleryIDRecord);
						return null;
					}
					default: {
						return null;
					}
				}
			} catch (Exception ex1) {
				// The message carries the last executionStep text, so it names the stage that
				// failed, for example 'Convert ISO to proprietary template.'.
				String errorMessage = "Execution step: " + executionStep + ": Exception caught: " + ex1;
				error.setErrorMessage(errorMessage);
				L1_LOGGER.error(errorMessage);
				return error;
			} finally {
				// Unlocks first, then disposes whatever native objects are still referenced. A
				// finger creator handle still held after a failed conversion goes back to its pool
				// here.
				WL_LOCK.unlock();
				if (galleryIDRecord != null) {
					galleryIDRecord.dispose();
				}
				if (tmpIDRecord != null) {
					tmpIDRecord.dispose();
				}
				if (galleryBlob != null) {
					galleryBlob.dispose();
				}
				if (_qssEngine != null) {
					_fingerTemplateCreatorHandlePool.offer(_qssEngine);
				}
			}
		}
	}

	/**
	 * Clear all the records on the galleries.
	 */
	public void clearRecords() {
		// Holds WL_LOCK so no insert or identify runs against a matcher while it is disposed and
		// replaced. Each open gallery is disposed and its metaData.dat removed through DBClear.
		// initializeGallery then finds no metadata and opens empty galleries, reseeding the
		// counters.
		try {
			WL_LOCK.lock();
			if (_faceMatcher != null) {
				_faceMatcher.dispose();
				DBClear((getHomeFolder() + _faceCachePath));
			}
			if (_irisMatcher != null) {
				_irisMatcher.dispose();
				DBClear((getHomeFolder() + _irisCachePath));
			}
			if (_fingerMatcher != null) {
				_fingerMatcher.dispose();
				DBClear((getHomeFolder() + _fingerCachePath));
			}
			// Reopens every enabled gallery. Because DBExists now finds no metadata file, each one
			// is created without recovery.
			initializeGallery();
		} catch (Exception ex) {
			// Any failure, including a CustomException from reopening, is only logged; the caller
			// gets no signal, and galleries not yet reopened keep their disposed matcher
			// reference.
			L1_LOGGER.error("Failed to get Lock / Failed to clear DB",ex);
		} finally {
			WL_LOCK.unlock();
		}
	}

	/**
	 * Performs Face identification
	 * 
	 * @param faceRecords
	 * @param threshold
	 * @return - the GUID to score
	 */
	public Map<String, Double> identifyFace(List<BiometricTemplate> faceRecords,
			double threshold) {
		// Returns a map from encounter ID to mapped score for every gallery hit above threshold.
		// The map is empty after a failure, and the result is null when face identification is
		// unavailable.
		return identify(Modality.Face, faceRecords, 0, threshold);
	}

	/**
	 * Performs Iris identification
	 * 
	 * @param irisRecords
	 * @param threshold
	 * @return - the GUID to score
	 */
	public Map<String, Double> identifyIris(List<BiometricTemplate> irisRecords,
			double threshold) {
		return identify(Modality.Iris, irisRecords, 0, threshold);
	}

	/**
	 * Performs Finger identification
	 * 
	 * @param fingerRecords
	 * @param threshold
	 * @return - the GUID to score
	 */
	public Map<String, Double> identifyFinger(
			List<BiometricTemplate> fingerRecords, int age, double threshold) {
		return identify(Modality.Fingerprint, fingerRecords, 0, threshold);
	}

	/**
	 * Builds one probe IdRecord from the best-quality template per position, converting ISO finger
	 * templates to proprietary form. It then runs the modality's matcher under WL_LOCK and keeps
	 * the hits whose mapped score exceeds the threshold. Returns null when the modality is off or
	 * its matcher was never opened. In every other case, including errors, it returns the scores
	 * map, possibly empty.
	 */
	private Map<String, Double> identify(Modality modality, List<BiometricTemplate> probeRecords, int age, double threshold) {

		boolean modAvailable = false;
		String modName = "";
		switch (modality) {
			case Fingerprint:{
				modAvailable = _fingerIdentification;
				modName = "fingerprint";
				// A null matcher counts as unavailable, so a gallery that failed to open yields
				// null here instead of a NullPointerException later.
				if (_fingerMatcher == null){
					modAvailable = false;
				}
				break;
			}
			case Iris: {
				modAvailable = _irisIdentification;
				modName = "iris";
				if (_irisMatcher == null){
					modAvailable = false;
				}
				break;
			}
			case Face: {
				modAvailable = _faceIdentification;
				modName = "face";
				if (_faceMatcher == null){
					modAvailable = false;
				}
				break;
			}
			default:{
				break;
			}
		}
		if (!modAvailable) {
			L1_LOGGER.error("ITVEngine is not initialized to identify " + modName + " templates - check your config");
			return null;
		}
		IdRecord probeIDRecord = null;
		IdRecord tmpIDRecord = null;
		Blob probeBlob = null;
		String executionStep = "identify " + modName + " start.";
		L1QSSEngine _qssEngine = null;
		ResultList resultList = null;
		ProbeDescriptor probeDescriptor = null;
		Map<String, Double> scores = new HashMap<String, Double>();

		try {
			executionStep = "Try to get WL_LOCK.";
			WL_LOCK.lock();

			probeIDRecord = new IdRecord();

			executionStep = "Set IDs on probe " + modName + "IdRecord.";
			// The probe record uses 0 for both person and transaction ID; it is only searched with
			// and never added to a gallery.
			probeIDRecord.setPersonId(0);
			probeIDRecord.setTransactionId(0);

			int index = 0;

			// Perform selection of 'best' probe template by position / quality
			executionStep = "Perform best shot analysis (" + modName + ").";

			Map<Instance, byte[]> bestShotMap = new HashMap<Instance, byte[]>(); // best shot map will contain exactly one template per instance (best one)
			Map<Instance, Float> bestQualityMap = new HashMap<Instance, Float>(); // best quality map will contain exactly one quality value per instance

			// Same best-shot selection as insertRecord, read from getProbeTemplate. An unmapped
			// position or a null template returns the scores map still empty. A null list throws
			// inside the try and also ends with the empty map.
			for (BiometricTemplate probe : probeRecords) {
				Instance instance = Instance.Unknown;
				switch (modality) {
					case Fingerprint: {
						instance = L1QAModule.convertToFingerInstance(L1_LOGGER, probe.getBiometricPosition()); break;
					}
					case Iris: {
						instance = L1QAModule.convertToIrisInstance(L1_LOGGER, probe.getBiometricPosition()); break;
					}
					case Face: {
						instance = L1QAModule.convertToFaceInstance(L1_LOGGER, probe.getBiometricPosition()); break;
					}
					default: {
						
						break;
					}
				}
				if (instance == Instance.Unknown) {
					String errorMessage = "Execution step: " + executionStep + ": Biometric position of probe template is Unknown.";
					L1_LOGGER.error(errorMessage);
					return scores;
				}
				if (bestShotMap.containsKey(instance)) { // In case the position of the probe template is already contained in the best shot map.
					byte[] probeTemplate = (probe.getProbeTemplate());
					if (probeTemplate == null) {
						String errorMessage = "Execution step: " + executionStep + ": probe template is null.";
						L1_LOGGER.error(errorMessage);
						return scores;
					}

					float currentBestQuality = bestQualityMap.get(instance);

					float quality = 0.0f;
					if (modality == Modality.Fingerprint && L1QAModule.isFMR(probeTemplate)) {
						quality = probeTemplate[26];
					}
					else {
						executionStep = "Extract quality from proprietary " + modName + "template.";
						probeBlob = new Blob();
						probeBlob.setData(probeTemplate);

						tmpIDRecord = new IdRecord();
						tmpIDRecord.addSerializedSample(modality,
								instance, 1, probeBlob);
						quality = tmpIDRecord.getSampleQuality(modality,
								instance, 1);

						probeBlob.dispose();
						probeBlob = null;
						tmpIDRecord.dispose();
						tmpIDRecord = null;
					}

					if (quality > currentBestQuality) {
						bestShotMap.put(instance, probeTemplate);
						bestQualityMap.put(instance, quality);
					}
				} else {
					byte[] probeTemplate = (probe.getProbeTemplate());
					if (probeTemplate == null) {
						String errorMessage = "Execution step: " + executionStep + ": probe template is null.";
						L1_LOGGER.error(errorMessage);
						return scores;
					}

					float quality = 0.0f;
					if (modality == Modality.Fingerprint && L1QAModule.isFMR(probeTemplate)) {
						quality = probeTemplate[26];
					}
					else {
						probeBlob = new Blob();
						executionStep = "Extract quality from proprietary " + modName + " template.";
						probeBlob.setData(probeTemplate);

						tmpIDRecord = new IdRecord();
						tmpIDRecord.addSerializedSample(modality,
								instance, 1, probeBlob);
						quality = tmpIDRecord.getSampleQuality(modality,
								instance, 1);

						probeBlob.dispose();
						probeBlob = null;
						tmpIDRecord.dispose();
						tmpIDRecord = null;
					}
					bestShotMap.put(instance, probeTemplate);
					bestQualityMap.put(instance, quality);
				}
			}

			// Assemble probe
			executionStep = "Assemble probe "+ modName + " IdRecord.";

			Iterator<Entry<Instance, byte[]>> iter = bestShotMap.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<Instance, byte[]> probeEntry = iter.next();

				byte[] probeTemplate = probeEntry.getValue();
				probeBlob = new Blob();

				Instance instance = probeEntry.getKey();

				// Unlike insertRecord, conversion here is limited to finger templates. The handle
				// is returned and nulled right after a successful conversion, so the next ISO
				// template borrows again.
				if (modality == Modality.Fingerprint && L1QAModule.isFMR(probeTemplate)) {
					executionStep = "Convert ISO " + modName + " to proprietary template. Taking QSSEngine(finger).";
					_qssEngine = _fingerTemplateCreatorHandlePool.take();

					executionStep = "Convert ISO to proprietary template.";
					probeTemplate = _qssEngine.convertIsoToProprietaryTemplate(probeTemplate, instance, TemplateCreationType.Gallery);
					if (probeTemplate == null) {
						String errorMessage = "Execution step: " + executionStep + ": converted probe template is null.";
						L1_LOGGER.error(errorMessage);
						return scores;
					}
					executionStep = "Convert ISO to proprietary template. Releasing QSSEngine(finger).";
					_fingerTemplateCreatorHandlePool.offer(_qssEngine);
					_qssEngine = null;
				}

				probeBlob.setData(probeTemplate);
				executionStep = "Add serialized Sample to IdRecord.";
				probeIDRecord.addSerializedSample(modality, instance, ++index, probeBlob);
				probeBlob.dispose();
				probeBlob = null;
			}

			executionStep = "Perform identify.";
			// A fresh descriptor is passed to the identify call and disposed in the finally.
			probeDescriptor = new ProbeDescriptor();

			switch (modality) {
				case Fingerprint: {
					resultList = _fingerMatcher.identify(probeIDRecord, probeDescriptor);
					break;
				}
				case Iris: {
					resultList = _irisMatcher.identify(probeIDRecord, probeDescriptor);
					break;
				}
				case Face: {
					resultList = _faceMatcher.identify(probeIDRecord, probeDescriptor);
					break;
				}
				default: {
					break;
				}
			}
			
			switch (modality) {
				case Fingerprint: {
					// Each raw score is multiplied by 10 before mapping. With scale 1 and shift 0,
					// a raw 7.5 becomes 75, and it is kept only if strictly greater than
					// threshold, so a threshold of 75 drops it. SID bytes are decoded with the
					// default charset; insertRecord admits only IDs whose byte and character
					// counts match.
					for (int i = 0; i < resultList.length(); i++) {
						double tempScore = mapFingerIdentificationScore(
								resultList.getScore(i, Modality.Unknown) * 10.0);
						if (tempScore > threshold)
							scores.put(new String(resultList.getSID(i)),
									tempScore);
					}
					return scores;
				}
				case Iris: {
					for (int i = 0; i < resultList.length(); i++) {
						double tempScore = mapIrisScore(
								resultList.getScore(i, Modality.Unknown) * 10.0);
						if (tempScore > threshold)
							scores.put(new String(resultList.getSID(i)),
									tempScore);
					}
					return scores;
				}
				case Face: {
					for (int i = 0; i < resultList.length(); i++) {
						double tempScore = mapFaceScore(
								resultList.getScore(i, Modality.Unknown) * 10.0f);
						if (tempScore > threshold)
							scores.put(new String(resultList.getSID(i)),
									tempScore);
					}
					return scores;
				}
				default: {
					return scores;
				}
			}
		} catch (Exception ex) {
			String errorMessage = "Execution step: " + executionStep + ": Exception caught: " + ex;
			L1_LOGGER.error(errorMessage);
			return scores;
		} finally {
			// Unlocks first, then disposes the native objects still referenced. A finger creator
			// handle still held after a failed conversion is returned to its pool here.
			WL_LOCK.unlock();
			if (probeIDRecord != null) {
				probeIDRecord.dispose();
			}
			if (tmpIDRecord != null) {
				tmpIDRecord.dispose();
			}
			if (probeBlob != null) {
				probeBlob.dispose();
			}
			if (probeDescriptor != null) {
				probeDescriptor.dispose();
			}
			if (resultList != null) {
				resultList.dispose();
			}
			if (_qssEngine != null) {
				_fingerTemplateCreatorHandlePool.offer(_qssEngine);
			}
		}
	}

	/**
	 * Finger 1:1 Match
	 * 
	 * @param probeRecord
	 * @param galleryRecord
	 * @return - the mapped verification score, BiometricError.SDK_ERROR on error
	 */
	public double verifyFinger(List<BiometricTemplate> probeRecord,
			List<BiometricTemplate> galleryRecord) {

		// Each finger probe is compared with every gallery template at the same position, or with
		// all of them when the probe position is Unknown. Comparison uses both the probe as given
		// and a rotated and shifted copy. The highest raw score over all pairs is kept and then
		// mapped using the count of compared pairs.
		if (!_fingerVerification) {
			L1_LOGGER.error("ITVEngine is not initialized to verify finger templates - check your config");
			return BiometricError.SDK_ERROR;
		}
		Verifier _fingerVerify = null;
		boolean matchperformed = false;
		// Counts probe and gallery pairs whose two verify calls both completed.
		// mapFingerVerificationScore uses it for the optional match-count correction.
		double numberOfMatches = 0;

		Blob probeRotatedBlob = null;
		Blob probeBlob = null;

		try {
			double verificationScore = 0;

			L1QSSEngine _qssEngine = null;

			// A probe whose modality is not Fingerprint is skipped rather than rejected. If every
			// probe is skipped, the raw score stays 0 and the result is just the shift, clamped at
			// 0.
			for (BiometricTemplate probe : probeRecord) {

				Modality modality = L1QAModule.getModality(L1_LOGGER,probe.getProbeTemplate());
				if (modality != Modality.Fingerprint) {
					L1_LOGGER.error("Wrong modality found on probe-template : " + modality + ", expected FingerPrint - skipping template");
					continue;
				}

				Instance probeInstance = L1QAModule.convertToFingerInstance(L1_LOGGER, probe.getBiometricPosition());

				// Both blobs are created for each probe and disposed at the end of the loop body.
				// If the loop is left early, the outer finally disposes them while they are still
				// referenced.
				probeRotatedBlob = new Blob();
				probeBlob = new Blob();

				try {
					// The creator handle is borrowed only for probe preparation and returned in
					// the finally before any gallery work. Gallery conversion below borrows again.
					_qssEngine = _fingerTemplateCreatorHandlePool.take();
					L1_LOGGER.info("Setting Probe data" + probe);

					byte[] probeTemplate = (probe.getProbeTemplate());
					if (probeTemplate == null) {
						L1_LOGGER.error("Incoming probe template is null.");
						return BiometricError.SDK_ERROR;
					}

					byte[] probeRotatedTemplate = probeTemplate;

					// ISO probe: the original is rotated by 180 degrees and passed to shiftFMR
					// with an argument of 5 while still ISO. Then both the rotated copy and the
					// original are converted to proprietary form with FingerLeftIndex as the
					// position.
					if (_qssEngine.isISOTemplate(probeTemplate)) {
						probeRotatedTemplate = L1QAModule.rotate180FMR(probeTemplate);
						if (probeRotatedTemplate == null) {
							L1_LOGGER.error("Failed to rotate iso probe template. Rotated template is null.");
							return BiometricError.SDK_ERROR;
						}
						probeRotatedTemplate = L1QAModule.shiftFMR(L1_LOGGER, probeRotatedTemplate, 5);
						if (probeRotatedTemplate == null) {
							L1_LOGGER.error("Failed to shift iso probe template. Shifted template is null.");
							return BiometricError.SDK_ERROR;
						}

						probeRotatedTemplate = _qssEngine.convertIsoToProprietaryTemplate(probeRotatedTemplate, Instance.FingerLeftIndex, TemplateCreationType.Probe);
						if (probeRotatedTemplate == null) {
							L1_LOGGER.error("Rotated Probe template for position: " + probeInstance + ": iso to proprietary template conversion failed, null was returned.");
							return BiometricError.SDK_ERROR;
						}

						probeTemplate = _qssEngine.convertIsoToProprietaryTemplate(probeTemplate, Instance.FingerLeftIndex, TemplateCreationType.Probe);
						if (probeTemplate == null) {
							L1_LOGGER.error("Probe template for position: " + probeInstance + ": iso to proprietary template conversion failed, null was returned.");
							return BiometricError.SDK_ERROR;
						}
					}
					else {
						// Proprietary probe: it is converted to ISO through a one-element list so
						// it can be rotated and shifted, and the rotated copy is then converted
						// back. The unrotated probe is used exactly as supplied.
						try {
							List<BiometricTemplate> templateRotTempList = new ArrayList<BiometricTemplate>();
							templateRotTempList.add(probe);
							List<BiometricTemplate> isoTemplate = _qssEngine.convertProprietaryTemplateToISO(templateRotTempList, true);
							if (isoTemplate == null) {
								L1_LOGGER.error("Probe template for position: " + probeInstance + ": proprietary to iso template conversion failed, null was returned.");
								return BiometricError.SDK_ERROR;
							}
							if (isoTemplate.isEmpty()) {
								L1_LOGGER.error("Probe template for position: " + probeInstance + ": proprietary to iso template conversion failed, empty list was returned.");
								return BiometricError.SDK_ERROR;
							}

							probeRotatedTemplate = L1QAModule.rotate180FMR(isoTemplate.get(0).getProbeTemplate());
							if (probeRotatedTemplate == null) {
								L1_LOGGER.error("Failed to rotate iso probe template. Rotated template is null.");
								return BiometricError.SDK_ERROR;
							}
							probeRotatedTemplate = L1QAModule.shiftFMR(L1_LOGGER, probeRotatedTemplate, 5);
							if (probeRotatedTemplate == null) {
								L1_LOGGER.error("Failed to shift iso probe template. Shifted template is null.");
								return BiometricError.SDK_ERROR;
							}

							probeRotatedTemplate = _qssEngine.convertIsoToProprietaryTemplate(probeRotatedTemplate, Instance.FingerLeftIndex, TemplateCreationType.Probe);
							if (probeRotatedTemplate == null) {
								L1_LOGGER.error("Failed to rotate native probe template. Rotated template is null.");
								return BiometricError.SDK_ERROR;
							}
						}
						catch (Exception ex) {
							L1_LOGGER.error("Failed to rotate native probe template.", ex);
							return BiometricError.SDK_ERROR;
						}
					}

					probeBlob.setData(probeTemplate);
					probeRotatedBlob.setData(probeRotatedTemplate);
				} catch (Exception ex) {
					L1_LOGGER.error("Error processing probe template.", ex);
					return BiometricError.SDK_ERROR;
				} finally {
					_fingerTemplateCreatorHandlePool.offer(_qssEngine);
				}

				for (BiometricTemplate gallery : galleryRecord) {

					Modality galleryModality = L1QAModule.getModality(L1_LOGGER,gallery.getGalleryTemplate());
					if (galleryModality != Modality.Fingerprint) {
						L1_LOGGER.error("Wrong modality found on gallery-template : " + galleryModality + ", expected FingerPrint - skipping template");
						continue;
					}

					Instance galleryInstance = L1QAModule.convertToFingerInstance(L1_LOGGER, gallery.getBiometricPosition());
					// Position filter: an Unknown probe position matches every gallery template;
					// otherwise only the same position does.
					if (probeInstance == Instance.Unknown || probeInstance == galleryInstance) {

						IdRecord galleryIDRecord = null;
						Blob galleryBlob = null;
						IdRecord probeIDRecord = null;
						IdRecord probeRotatedIDRecord = null;
						ResultList result = null;

						try {
							galleryIDRecord = new IdRecord();

							galleryBlob = new Blob();

							probeIDRecord = new IdRecord();
							probeRotatedIDRecord = new IdRecord();
							
							// A continue inside this try still runs the finally below, so the
							// records and blob created above are disposed before the next gallery
							// template.
							byte[] galleryTemplate = (gallery.getGalleryTemplate());
							if (galleryTemplate == null) {
								L1_LOGGER.warn("Gallery template for position: " + galleryInstance + " is null. Trying next.");
								continue;
							}
							L1_LOGGER.info("Setting Gallery data : " + gallery);

							try {
								_qssEngine = _fingerTemplateCreatorHandlePool.take();
								// ISO gallery templates are converted to proprietary form before
								// matching. A conversion failure or exception skips only this
								// gallery template, and the handle goes back in the finally.
								if (_qssEngine.isISOTemplate(galleryTemplate)) {
									galleryTemplate = _qssEngine.convertIsoToProprietaryTemplate(galleryTemplate, Instance.FingerLeftIndex, TemplateCreationType.Gallery);
									if (galleryTemplate == null) {
										L1_LOGGER.warn("Gallery template for position: " + galleryInstance + ": iso to proprietary template conversion failed, null was returned. Trying next.");
										continue;
									}
								}
							} catch (Exception ex) {
								L1_LOGGER.error("Exception caught: ",ex);
								continue;
							} finally {
								_fingerTemplateCreatorHandlePool.offer(_qssEngine);
							}

							galleryBlob.setData(galleryTemplate);
							// Samples need a concrete position, so an Unknown gallery position is
							// stored as FingerLeftThumb. The probe, the rotated probe and the
							// gallery sample all use this same position.
							if (galleryInstance == Instance.Unknown) {
								galleryInstance = Instance.FingerLeftThumb;
							}

							probeIDRecord.addSerializedSample(Modality.Fingerprint, galleryInstance, 1, probeBlob);
							probeRotatedIDRecord.addSerializedSample(Modality.Fingerprint, galleryInstance, 1, probeRotatedBlob);
							galleryIDRecord.addSerializedSample(Modality.Fingerprint, galleryInstance, 1, galleryBlob);

							try {
								// The verifier handle is borrowed for this pair only. The original
								// and the rotated probe are both verified, and the largest score
								// seen in the whole call is kept; a raw 4.1 for the original and
								// 5.3 for the rotated copy leave 5.3.
								_fingerVerify = _fingerVerificationHandlePool.take();

								result = _fingerVerify.verify(probeIDRecord, galleryIDRecord);
								for (int i = 0; i < result.length(); i++) {
									float tempScore = result.getScore(i, Modality.Unknown);
									if (tempScore > verificationScore) {
										verificationScore = tempScore;
									}
								}
								// The first result is disposed before the variable is reused; the
								// finally disposes the second one.
								result.dispose();

								result = _fingerVerify.verify(probeRotatedIDRecord, galleryIDRecord);
								for (int i = 0; i < result.length(); i++) {
									float tempScore = result.getScore(i, Modality.Unknown);
									if (tempScore > verificationScore) {
										verificationScore = tempScore;
									}
								}
							} catch (Exception ex) {
								L1_LOGGER.error("Exception caught: ",ex);
								continue;
							} finally {
								_fingerVerificationHandlePool.offer(_fingerVerify);
							}

							// Reached only when both verify calls finished. A verifier exception
							// skips the pair without counting it.
							numberOfMatches++;
							matchperformed = true;
							

						} catch (Exception ex) {
							L1_LOGGER.error("Exception caught: ",ex);
						} finally {
							if (galleryBlob != null) {
								galleryBlob.dispose();
							}
							if (galleryIDRecord != null) {
								galleryIDRecord.dispose();
							}
							if (probeIDRecord != null) {
								probeIDRecord.dispose();
							}
							if (result != null) {
								result.dispose();
							}
							if (probeRotatedIDRecord != null) {
								probeRotatedIDRecord.dispose();
							}
						}
					}
				}
				if (probeRotatedBlob != null) {
					probeRotatedBlob.dispose();
				}
				if (probeBlob != null) {
					probeBlob.dispose();
				}
			}
			
			// A raw 5.3 becomes 53 before mapping. With correction on, two matches and factor 1,
			// log10(2) × 10 ≈ 3.01 is subtracted, giving about 49.99, before scale and shift are
			// applied.
			double mappedVerificationScore = mapFingerVerificationScore(verificationScore * 10.0, numberOfMatches);

			// The mapped score is returned whether or not any pair was compared; only the log line
			// differs.
			if (matchperformed) {
				L1_LOGGER.info("Verification Score : " + mappedVerificationScore);
			}
			else {
				L1_LOGGER.info("Verification Score (NO MATCHING POSITIONS) : " + mappedVerificationScore);
			}
			return mappedVerificationScore;
		} catch (Exception ex) {
			L1_LOGGER.error("Exception caught: ",ex);
			return BiometricError.SDK_ERROR;
		} finally {
			if (probeRotatedBlob != null) {
				probeRotatedBlob.dispose();
			}
			if (probeBlob != null) {
				probeBlob.dispose();
			}
		}
	}

	/**
	 * Iris 1:1 Match
	 * 
	 * @param probeRecord
	 * @param galleryRecord
	 * @return - the mapped verification score, BiometricError.SDK_ERROR on error
	 */
	public double verifyIris(List<BiometricTemplate> probeRecord,
			List<BiometricTemplate> galleryRecord) {
		// Holds one iris verifier for the whole call. Each iris probe is compared with gallery
		// templates at its position, or with all of them when its position is Unknown, optionally
		// also against a 180-degree rotated gallery. The highest raw score is then mapped. A null
		// probe template or any exception within a pair returns SDK_ERROR, while null or
		// wrong-modality gallery templates are skipped.
		if (!_irisVerification) {
			L1_LOGGER.error("ITVEngine is not initialized to verify iris templates - check your config");
			return BiometricError.SDK_ERROR;
		}
		Verifier _irisVerify = null;
		IdRecord galleryIDRecord = null;
		IdRecord galleryIDRecordRotated = null;
		Blob galleryBlob = null;
		IdRecord probeIDRecord = null;
		Blob probeBlob = null;
		ResultList result = null;
		ResultList resultRotated = null;
		try {
			_irisVerify = _irisVerificationHandlePool.take(); // Iris Verify cannot be NULL in a multithreaded envrironment. But we will leave the check in place!
			double verificationScore = 0;
			if (_irisVerify != null) {
				for (BiometricTemplate probe : probeRecord) {
					Instance probeInstance = L1QAModule.convertToIrisInstance(L1_LOGGER, probe.getBiometricPosition());

					L1_LOGGER.info("Setting Iris Probe data" + probe);
					byte[] probeTemplate = (probe.getProbeTemplate());
					if (probeTemplate == null) {
						L1_LOGGER.error("Probe template is null.");
						return BiometricError.SDK_ERROR;
					}
					
					Modality modality = L1QAModule.getModality(L1_LOGGER, probeTemplate);
					if (modality != Modality.Iris) {
						L1_LOGGER.error("Wrong modality found on probe-template : " + modality + ", expected Iris - skipping template");
						continue;
					}
					
					probeBlob = new Blob();
					probeBlob.setData(probeTemplate);
					
					for (BiometricTemplate gallery : galleryRecord) {
						Instance galleryInstance = L1QAModule.convertToIrisInstance(L1_LOGGER, gallery.getBiometricPosition());
						if (probeInstance == Instance.Unknown || probeInstance == galleryInstance) {
							try {
								L1_LOGGER.info("Setting Iris Gallery data : " + gallery);

								byte[] galleryTemplate = (gallery.getGalleryTemplate());
								if (galleryTemplate == null) {
									L1_LOGGER.warn("Gallery template is null. Trying next.");
									continue;
								}

								modality = L1QAModule.getModality(L1_LOGGER, galleryTemplate);
								if (modality != Modality.Iris) {
									L1_LOGGER.error("Wrong modality found on gallery-template : " + modality + ", expected Iris - skipping template");
									continue;
								}
								
								galleryBlob = new Blob();
								galleryBlob.setData(galleryTemplate);
								
								// An Unknown gallery position defaults to IrisLeft. Probe and
								// gallery samples both use this chosen position so they line up
								// for the verifier.
								Instance irisInstance = Instance.IrisLeft;
								if (galleryInstance != Instance.Unknown) {
									irisInstance = galleryInstance;
								}

								galleryIDRecord = new IdRecord();
								probeIDRecord = new IdRecord();

								galleryIDRecord.addSerializedSample(Modality.Iris, irisInstance, 1, galleryBlob);
								probeIDRecord.addSerializedSample(Modality.Iris, irisInstance, 1, probeBlob);

								result = _irisVerify.verify(probeIDRecord, galleryIDRecord);
								for (int i = 0; i < result.length(); i++) {
									float tempScore = result.getScore(i, Modality.Unknown);
									if (tempScore > verificationScore) {
										verificationScore = tempScore;
									}
								}
								
								// Controlled by iris.verification.enableRotation180. The rotated
								// gallery record is built from the unrotated one and compared with
								// the unchanged probe record, competing for the same maximum.
								if (_irisVerificationRotate180) {
									// perform matching against the gallery template rotated by 180 degrees.
									galleryIDRecordRotated = L1QAModule.rotate180IrisTemplate(L1_LOGGER, galleryIDRecord, irisInstance, 1);
									resultRotated = _irisVerify.verify(probeIDRecord, galleryIDRecordRotated);
									
									for (int i = 0; i < resultRotated.length(); i++) {
										float tempScore = resultRotated.getScore(i, Modality.Unknown);
										if (tempScore > verificationScore) {
											verificationScore = tempScore;
										}
									}
								}
							} catch (Exception ex) {
								L1_LOGGER.error("Exception caught: ",ex);
								return BiometricError.SDK_ERROR;
							} finally {
								if (galleryBlob != null) {
									galleryBlob.dispose();
								}
								if (galleryIDRecord != null) {
									galleryIDRecord.dispose();
								}
								if (galleryIDRecordRotated != null) {
									galleryIDRecordRotated.dispose();
								}
								if (probeIDRecord != null) {
									probeIDRecord.dispose();
								}
								if (result != null) {
									result.dispose();
								}
								if (resultRotated != null) {
									resultRotated.dispose();
								}
							}
						}
					}
					if (probeBlob != null) {
						probeBlob.dispose();
					}
				}
			}
				
			// A raw 6.2 becomes 62, then the iris scale and shift apply, with negative results
			// clamped to 0.
			double mappedVerificationScore = mapIrisScore(verificationScore * 10.0);
			
			return mappedVerificationScore;
		} catch (Exception ex) {
			L1_LOGGER.error("Exception caught: ",ex);
			return BiometricError.SDK_ERROR;
		} finally {
			// The verifier goes back to its pool on every path, including the early SDK_ERROR
			// returns.
			_irisVerificationHandlePool.offer(_irisVerify);
			if (galleryBlob != null) {
				galleryBlob.dispose();
			}
			if (galleryIDRecord != null) {
				galleryIDRecord.dispose();
			}
			if (galleryIDRecordRotated != null) {
				galleryIDRecordRotated.dispose();
			}
			if (probeIDRecord != null) {
				probeIDRecord.dispose();
			}
			if (result != null) {
				result.dispose();
			}
			if (resultRotated != null) {
				resultRotated.dispose();
			}
			if (probeBlob != null) {
				probeBlob.dispose();
			}
		}
	}

	/**
	 * Face 1:1 Match
	 * 
	 * @param probeRecord
	 * @param galleryRecord
	 * @return - the mapped verification score, BiometricError.SDK_ERROR on error
	 */
	public double verifyFace(List<BiometricTemplate> probeRecord,
			List<BiometricTemplate> galleryRecord) {
		
		// Same structure as verifyIris, but a null probe template is skipped instead of failing.
		// Every sample is stored as FaceFrontal whatever the positions say; positions only decide
		// which pairs are compared.
		if (!_faceVerification) {
			L1_LOGGER.error("ITVEngine is not initialized to verify face templates - check your config");
			return BiometricError.SDK_ERROR;
		}
		Verifier _faceVerify = null;
		IdRecord galleryIDRecord = null;
		Blob galleryBlob = null;
		IdRecord probeIDRecord = null;
		Blob probeBlob = null;
		ResultList result = null;
		try {
			_faceVerify = _faceVerificationHandlePool.take(); // Face Verify cannot be NULL in a multithreaded envrironment. But we will leave the check in place!
			double verificationScore = 0;
			if (_faceVerify != null) {
				for (BiometricTemplate probe : probeRecord) {
					Instance probeInstance = L1QAModule.convertToFaceInstance(L1_LOGGER, probe.getBiometricPosition());
					
					L1_LOGGER.info("Setting Face Probe data" + probe);
					byte[] probeTemplate = (probe.getProbeTemplate());
					if (probeTemplate == null) {
						L1_LOGGER.warn("Probe template is null. Trying next.");
						continue;
					}
					
					Modality modality = L1QAModule.getModality(L1_LOGGER, probeTemplate);
					if (modality != Modality.Face) {
						L1_LOGGER.error("Wrong modality found on probe-template : " + modality + ", expected Face - skipping template");
						continue;
					}
					
					probeBlob = new Blob();
					probeBlob.setData(probeTemplate);
					
					for (BiometricTemplate gallery : galleryRecord) {
						Instance galleryInstance = L1QAModule.convertToFaceInstance(L1_LOGGER, gallery.getBiometricPosition());
						if (probeInstance == Instance.Unknown || probeInstance == galleryInstance) {
							try {

								L1_LOGGER.info("Setting Face Gallery data : " + gallery);
								byte[] galleryTemplate = (gallery.getGalleryTemplate());
								
								if (galleryTemplate == null) {
									L1_LOGGER.warn("Gallery template is null. Trying next.");
									continue;
								}

								modality = L1QAModule.getModality(L1_LOGGER, galleryTemplate);
								if (modality != Modality.Face) {
									L1_LOGGER.error("Wrong modality found on gallery-template : " + modality + ", expected Face - skipping template");
									continue;
								}
								
								galleryBlob = new Blob();
								galleryBlob.setData(galleryTemplate);

								Instance faceInstance = Instance.FaceFrontal;

								galleryIDRecord = new IdRecord();
								probeIDRecord = new IdRecord();

								galleryIDRecord.addSerializedSample(Modality.Face, faceInstance, 1, galleryBlob);
								probeIDRecord.addSerializedSample(Modality.Face, faceInstance, 1, probeBlob);

								result = _faceVerify.verify(probeIDRecord, galleryIDRecord);
								for (int i = 0; i < result.length(); i++) {
									float tempScore = result.getScore(i, Modality.Unknown);
									if (tempScore > verificationScore) {
										verificationScore = tempScore;
									}
								}

							} catch (Exception ex) {
								L1_LOGGER.error("Exception caught: ",ex);
								return BiometricError.SDK_ERROR;
							} finally {
								if (galleryBlob != null) {
									galleryBlob.dispose();
								}
								if (galleryIDRecord != null) {
									galleryIDRecord.dispose();
								}
								if (probeIDRecord != null) {
									probeIDRecord.dispose();
								}
								if (result != null) {
									result.dispose();
								}
							}
						}
					}
					if (probeBlob != null) {
						probeBlob.dispose();
					}
				}
			}
				
			// With no compared pair, the raw score stays 0, so the result is 0 × scale + shift,
			// clamped at 0.
			double mappedVerificationScore = mapFaceScore(verificationScore * 10.0);
			
			return mappedVerificationScore;
		} catch (Exception ex) {
			L1_LOGGER.error("Exception caught: ",ex);
			return BiometricError.SDK_ERROR;
		} finally {
			_faceVerificationHandlePool.offer(_faceVerify);
			if (galleryBlob != null) {
				galleryBlob.dispose();
			}
			if (galleryIDRecord != null) {
				galleryIDRecord.dispose();
			}
			if (probeIDRecord != null) {
				probeIDRecord.dispose();
			}
			if (probeBlob != null) {
				probeBlob.dispose();
			}
			if (result != null) {
				result.dispose();
			}
		}
	}

	/**
	 * Facial template
	 * 
	 * @return true - face is supported
	 */
	public boolean supportsFace() {
		// Returns true regardless of configuration. Whether face calls succeed depends on the
		// face.template.creation, face.verification and face.identification flags; the finger and
		// iris methods below behave the same.
		return true;
	}

	/**
	 * Finger template
	 * 
	 * @return true support finger
	 */
	public boolean supportsFinger() {
		return true;
	}

	/**
	 * Iris template
	 * 
	 * @return true support iris
	 */
	public boolean supportsIris() {
		return true;
	}

	/**
	 * Opens a TemplateMatcher for each enabled identification modality. When the cache folder
	 * holds metaData.dat, stored records are recovered; otherwise the folder is created and the
	 * gallery starts empty. The ID counter is then seeded from the matcher's highest stored
	 * transaction ID. A CustomException stops the remaining modalities and reaches the caller.
	 */
	private void initializeGallery() throws CustomException {
		boolean recover = false;
		if (_faceIdentification) {
			// The recover flag is recomputed for each modality, so one gallery can be recovered
			// while another starts empty.
			recover = DBExists(getHomeFolder() + _faceCachePath);
			// Create the cache directory.
			if (!recover){
				// Failures of mkdirs are logged and ignored; the matcher constructor below still
				// runs with the same path.
				try{
					new File(getHomeFolder() + _faceCachePath).mkdirs();
				} catch(Throwable t){
					L1_LOGGER.error("Failed to create cache folder for faces", t);
				}
			}
			// The gallery name, cache path and recover flag go to the constructor. The search
			// pipeline is attached and the counter seeded before the gallery is used.
			_faceMatcher = new TemplateMatcher("face_UID_local_deduplication", getHomeFolder() + _faceCachePath, recover);
			_faceMatcher.addMatchingPipeline("search_engine_face_UID_local_deduplication");
			_faceMaxTransactionID = _faceMatcher.getMaxTransactionId();
		}
		if (_irisIdentification) {
			recover = DBExists(getHomeFolder() + _irisCachePath);
			// Create the cache directory.
			if (!recover){
				try{
					new File(getHomeFolder() + _irisCachePath).mkdirs();
				} catch(Throwable t){
					L1_LOGGER.error("Failed to create cache folder for irides", t);
				}
			}
			_irisMatcher = new TemplateMatcher("iris_UID_local_deduplication", getHomeFolder() + _irisCachePath, recover);
			_irisMatcher.addMatchingPipeline("search_engine_iris_UID_local_deduplication");
			_irisMaxTransactionID = _irisMatcher.getMaxTransactionId();
		}
		if (_fingerIdentification) {
			recover = DBExists(getHomeFolder() + _fingerCachePath);
			// Create the cache directory.
			if (!recover){
				try{
					new File(getHomeFolder() + _fingerCachePath).mkdirs();
				} catch(Throwable t){
					L1_LOGGER.error("Failed to create cache folder for fingers", t);
				}
			}
			_fingerMatcher = new TemplateMatcher("finger_UID_local_deduplication", getHomeFolder() + _fingerCachePath, recover);
			_fingerMatcher.addMatchingPipeline("search_engine_finger_UID_local_deduplication");
			_fingerMaxTransactionID = _fingerMatcher.getMaxTransactionId();
		}
	}

	/**
	 * Reads every flag, thread count and score setting from the properties file. A missing or
	 * unreadable file is logged and leaves the Properties empty, so each setting takes its
	 * default: flags false, thread counts 1, scales 1, shifts 0. A parse failure stops at that
	 * key, leaving it and every later key at its previous value.
	 */
	private void loadConfig(String configFileName) {
		try {
			Properties pro = new Properties();
			try (FileInputStream configStream = new FileInputStream(configFileName)) {
				pro.load(configStream);
			} catch (IOException e) {
				L1_LOGGER.error("unable to read config file : " + configFileName, e);
			}

			try {
				_faceTemplateCreation = Boolean.parseBoolean(pro
						.getProperty("face.template.creation", "false"));
				_fingerTemplateCreation = Boolean.parseBoolean(pro
						.getProperty("finger.template.creation", "false"));
				_irisTemplateCreation = Boolean.parseBoolean(pro
						.getProperty("iris.template.creation", "false"));
				_faceVerification = Boolean.parseBoolean(pro
						.getProperty("face.verification", "false"));
				_fingerVerification = Boolean.parseBoolean(pro
						.getProperty("finger.verification", "false"));
				_irisVerification = Boolean.parseBoolean(pro
						.getProperty("iris.verification", "false"));
				_faceIdentification = Boolean.parseBoolean(pro
						.getProperty("face.identification", "false"));
				_fingerIdentification = Boolean.parseBoolean(pro
						.getProperty("finger.identification", "false"));
				_irisIdentification = Boolean.parseBoolean(pro
						.getProperty("iris.identification", "false"));
				_faceTemplateCreationThreads = Integer.parseInt(pro
						.getProperty("face.template.creation.threads", "1"));
				_fingerTemplateCreationThreads = Integer.parseInt(pro
						.getProperty("finger.template.creation.threads", "1"));
				_irisTemplateCreationThreads = Integer.parseInt(pro
						.getProperty("iris.template.creation.threads", "1"));
				_faceVerificationThreads = Integer.parseInt(pro
						.getProperty("face.verification.threads", "1"));
				_fingerVerificationThreads = Integer.parseInt(pro
						.getProperty("finger.verification.threads", "1"));
				_irisVerificationThreads = Integer.parseInt(pro
						.getProperty("iris.verification.threads", "1"));
				
				_fingerVerificationScoreScale = Double.parseDouble(pro
						.getProperty("finger.verification.score_scale", "1"));
				_fingerVerificationScoreShift = Double.parseDouble(pro
						.getProperty("finger.verification.score_shift", "0"));
				_fingerVerificationNumberOfMatchesFactor = Double.parseDouble(pro
						.getProperty("finger.verification.numberOfMatchesFactor", "1"));
				_fingerVerificationEnableScoreCorrection = Boolean.parseBoolean(pro
						.getProperty("finger.verification.enableScoreCorrection", "false"));
				
				_fingerIdentificationScoreScale = Double.parseDouble(pro
						.getProperty("finger.identification.score_scale", "1"));
				_fingerIdentificationScoreShift = Double.parseDouble(pro
						.getProperty("finger.identification.score_shift", "0"));
				
				_irisScoreScale = Double.parseDouble(pro
						.getProperty("iris.score_scale", "1"));
				_irisScoreShift = Double.parseDouble(pro
						.getProperty("iris.score_shift", "0"));
				
				_faceScoreScale = Double.parseDouble(pro
						.getProperty("face.score_scale", "1"));
				_faceScoreShift = Double.parseDouble(pro
						.getProperty("face.score_shift", "0"));
				
				_irisVerificationRotate180 = Boolean.parseBoolean(pro
						.getProperty("iris.verification.enableRotation180", "false"));
				
			} catch (Exception ex) {
				L1_LOGGER.error("error during parsing the file : " + configFileName, ex);
			}
			// Logs the effective flags and thread counts. face.identification and the score
			// settings are not part of this summary.
			StringBuilder sb = new StringBuilder();
			sb.append(newLine);
			sb.append("L1ITVEngine-Configuration :");
			sb.append(newLine);
			sb.append(newLine);
			sb.append("face.template.creation : ");
			sb.append(_faceTemplateCreation);
			sb.append(newLine);
			sb.append("face.template.creation.threads : ");
			sb.append(_faceTemplateCreationThreads);
			sb.append(newLine);
			sb.append("face.verification : ");
			sb.append(_faceVerification);
			sb.append(newLine);
			sb.append("face.verification.threads : ");
			sb.append(_faceVerificationThreads);
			sb.append(newLine);
			sb.append("finger.template.creation : ");
			sb.append(_fingerTemplateCreation);
			sb.append(newLine);
			sb.append("finger.template.creation.threads : ");
			sb.append(_fingerTemplateCreationThreads);
			sb.append(newLine);
			sb.append("finger.verification : ");
			sb.append(_fingerVerification);
			sb.append(newLine);
			sb.append("finger.verification.threads : ");
			sb.append(_fingerVerificationThreads);
			sb.append(newLine);
			sb.append("finger.identification : ");
			sb.append(_fingerIdentification);
			sb.append(newLine);
			sb.append("iris.template.creation : ");
			sb.append(_irisTemplateCreation);
			sb.append(newLine);
			sb.append("iris.template.creation.threads : ");
			sb.append(_irisTemplateCreationThreads);
			sb.append(newLine);
			sb.append("iris.verification : ");
			sb.append(_irisVerification);
			sb.append(newLine);
			sb.append("iris.verification.threads : ");
			sb.append(_irisVerificationThreads);
			sb.append(newLine);
			sb.append("iris.identification : ");
			sb.append(_irisIdentification);
			sb.append(newLine);
			L1_LOGGER.info(sb.toString());
		} catch (Exception ex) {
			L1_LOGGER.error(
					"Error loading Properties file.Please check if it exists/any property can be missing",
					ex);
		}
	}

	/**
	 * Normalizes backslashes, splits off the last path segment and joins it back. So
	 * 'H\cache\Face' and 'H/cache/Face' both check 'H/cache/Face/metaData.dat'. A path with no
	 * slash makes lastIndexOf return -1, and substring(0, -1) throws.
	 */
	private static boolean DBExists(String cachePath) {
		String cacheDir = cachePath.replaceAll("\\\\", "/");
		int index = cacheDir.lastIndexOf('/');
		String name = cacheDir.substring(index + 1, cacheDir.length());
		cacheDir = cacheDir.substring(0, index);
		String foundationTemplatesDir = cacheDir + "/" + name;
		L1_LOGGER.info("foundationTemplatesDir  :  " + foundationTemplatesDir);
		File file = new File(foundationTemplatesDir + "/" + "metaData.dat");
		return file.exists();
	}

	/**
	 * Builds the same metaData.dat path as DBExists and deletes it through deleteDir. Removing
	 * that file is what makes the next initializeGallery start without recovery. Returns
	 * deleteDir's result, which clearRecords does not check.
	 */
	private static boolean DBClear(String cachePath) {
		String cacheDir = cachePath.replaceAll("\\\\", "/");
		int index = cacheDir.lastIndexOf('/');
		String name = cacheDir.substring(index + 1, cacheDir.length());
		cacheDir = cacheDir.substring(0, index);
		String foundationTemplatesDir = cacheDir + "/" + name;
		L1_LOGGER.info("Deleting foundationTemplatesDir  :  "
				+ foundationTemplatesDir);
		File file = new File(foundationTemplatesDir + "/" + "metaData.dat");
		return deleteDir(file);
	}

	/**
	 * Deletes depth-first: a directory's children go first, stopping at the first failure, then
	 * the entry itself; a plain file is deleted directly. Returns false if anything could not be
	 * deleted, including a path that does not exist.
	 */
	private static boolean deleteDir(File dir) {

		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	
	
	/**
	 * Finger functions that allow to adjust - globally - the score using scale and shift
	 */
	private static double mapFingerVerificationScore(double score, double nMatches) {
		double mappedScore = score;
		// Optional correction for the number of compared pairs. Dividing the natural log by
		// 2.30258509299, the natural log of 10, gives log10, so 10 matches with factor 1 subtract
		// 10 points. The correction is skipped when nMatches is 0.
		if (_fingerVerificationEnableScoreCorrection && nMatches > 0) {
			mappedScore = mappedScore - ((Math.log(nMatches * _fingerVerificationNumberOfMatchesFactor) / 2.30258509299) * 10.0);
		}
		// Scale, then shift, then negatives clamp to 0. With scale 1.2 and shift -5, 40 becomes
		// 43.
		mappedScore = mappedScore * _fingerVerificationScoreScale + _fingerVerificationScoreShift;
		if (mappedScore < 0.0) {
			return 0.0;
		}
		else {
			return mappedScore;
		}
	}
	private static double mapFingerIdentificationScore(double score) {
		// Identification uses its own scale and shift with no match-count correction. A score of
		// 75 with scale 1 and shift -80 maps to -5 and is clamped to 0.
		double mappedScore = score * _fingerIdentificationScoreScale + _fingerIdentificationScoreShift;
		if (mappedScore < 0.0) {
			return 0.0;
		}
		else {
			return mappedScore;
		}
	}
	
	/**
	 * Iris functions that allow to adjust - globally - the score using scale and shift
	 */
	private static double mapIrisScore(double score) {
		// Shared by iris verification and iris identification, so one setting moves both results.
		double mappedScore = score * _irisScoreScale + _irisScoreShift;
		if (mappedScore < 0.0) {
			return 0.0;
		}
		else {
			return mappedScore;
		}
	}
	
	/**
	 * Face functions that allow to adjust - globally - the score using scale and shift
	 */
	private static double mapFaceScore(double score) {
		// Shared by face verification and face identification. For example, 62 with scale 0.5 and
		// shift 10 gives 41.
		double mappedScore = score * _faceScoreScale + _faceScoreShift;
		if (mappedScore < 0.0) {
			return 0.0;
		}
		else {
			return mappedScore;
		}
	}
}
