/*
 * Tests L1ITVEngine end to end against a temporary L1_HOME: startup errors, templates of each
 * modality, insert and identify, insert rejections, verification scores and clearing. Each test
 * builds its home with home(), which copies l1_home's properties file and adds settings. The
 * @After hook clears the L1_HOME property and the engine's cached home, so no test sees another's
 * folder. Images come from Synthetic wrapped by Records, with shifted or point-reversed copies
 * acting as matching probes.
 */
package com.galrilin.uid.qssitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrilin.uid.Records;
import com.galrilin.uid.Synthetic;

import in.gov.uidai.qssitv.model.BiometricError;
import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class L1ITVEngineTest {

	/**
	 * Finger images are 220 wide and 280 high.
	 */
	private static final int W = 220, H = 280;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A copy of l1_home with the given settings added, made the engine's L1_HOME. */
	private File home(String... settings) throws Exception {
		// Both config and conf are created: startsFromL1HomeAndRecoversTheGallery shows that
		// startup fails when either is missing.
		File home = folder.newFolder();
		new File(home, "config").mkdir();
		new File(home, "conf").mkdir();
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File("l1_home/conf/l1itvengine.properties").toPath()));
		// Extra settings go after the copied lines, for example "finger.identification=false" in
		// insertRejections.
		lines.addAll(Arrays.asList(settings));
		Files.write(new File(home, "conf/l1itvengine.properties").toPath(), lines);
		useHome(home.getPath());
		return home;
	}

	private static void useHome(String home) {
		// Clearing cachedHomeFolder first makes the next engine read L1_HOME again, instead of a
		// folder cached by an earlier test.
		L1ITVEngine.cachedHomeFolder = null;
		if (home == null) {
			System.clearProperty("L1_HOME");
		} else {
			System.setProperty("L1_HOME", home);
		}
	}

	@After
	public void forgetHome() {
		useHome(null);
	}

	private static byte[] fingerRecord(int position, long seed, int shift) throws Exception {
		byte[] finger = Synthetic.finger(seed, W, H), moved = new byte[finger.length];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Shifts the finger right and down by shift pixels and fills the uncovered top
				// rows and left columns with white. For example, shift 6 moves source pixel (0,0)
				// to (6,6).
				boolean inside = x >= shift && y >= shift;
				moved[y * W + x] = inside ? finger[(y - shift) * W + x - shift] : (byte) 255;
			}
		}
		// The result is one PNG image in a FIR with compression 5 at the given finger position.
		return Records.fir(5, W, H, new int[] { position }, Records.encode(moved, W, H, "png"));
	}

	private static byte[] eyeRecord(long seed, boolean rotated) throws Exception {
		byte[] eye = Synthetic.eye(seed, 200, 160, 90, 70, 18, 50);
		if (rotated) {
			// Swapping byte i with byte length-1-i reverses the row-major pixels, which turns the
			// image 180 degrees. The eye centre (90,70) therefore moves to (109,89).
			for (int i = 0; i < eye.length / 2; i++) {
				byte b = eye[i];
				eye[i] = eye[eye.length - 1 - i];
				eye[eye.length - 1 - i] = b;
			}
		}
		// Subtype 2 goes in here, and createsTemplatesOfEachModality expects LEFT_IRIS for this
		// record.
		return Records.iir2005(2, 2, 200, 160, eye);
	}

	/**
	 * An empty list of missing fingers for every finger call.
	 */
	private static final List<BiometricPosition> NONE = Collections.emptyList();

	@Test
	public void startsFromL1HomeAndRecoversTheGallery() throws Exception {
		// expectStartFailure returns without checking when the environment variable L1_HOME is
		// set. The three calls step from no home, to a home without conf, to one with conf but no
		// config.
		expectStartFailure("'L1_HOME' is not set");
		useHome(folder.newFolder().getPath());
		expectStartFailure("not able to find/read 'conf' folder inside 'L1_HOME'");
		File noConfig = folder.newFolder();
		new File(noConfig, "conf").mkdir();
		useHome(noConfig.getPath());
		expectStartFailure("not able to find 'config' folder inside 'L1_HOME'");

		// The second engine built on the same home finds alice, so the gallery inserted by the
		// first outlives that instance.
		home();
		L1ITVEngine engine = new L1ITVEngine();
		assertNull(engine.insertFingerRecord("alice", engine.getFingerTemplate(fingerRecord(7, 1, 0), NONE, 0, false)));
		L1ITVEngine recovered = new L1ITVEngine();
		// The probe is the same finger shifted by 5 pixels.
		Map<String, Double> found = recovered.identifyFinger(engine.getFingerTemplate(fingerRecord(7, 1, 5), NONE, 0, false), 0, 40);
		assertEquals(Collections.singleton("alice"), found.keySet());
	}

	private static void expectStartFailure(String message) {
		if (System.getenv("L1_HOME") != null) {
			return;
		}
		try {
			new L1ITVEngine();
			fail("started without " + message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void createsTemplatesOfEachModality() throws Exception {
		home();
		L1ITVEngine engine = new L1ITVEngine();
		// true makes both the gallery and probe templates FMR.
		List<BiometricTemplate> iso = engine.getFingerTemplate(fingerRecord(7, 1, 0), NONE, 0, true);
		assertTrue(L1QAModule.isFMR(iso.get(0).getGalleryTemplate()));
		assertTrue(L1QAModule.isFMR(iso.get(0).getProbeTemplate()));
		assertEquals(BiometricPosition.FACE, engine.getFaceTemplate(Records.fac(0, 120, 160,
				Records.encode(Synthetic.face(3, 120, 160), 120, 160, "jpeg")), false).get(0).getBiometricPosition());
		assertEquals(BiometricPosition.LEFT_IRIS, engine.getIrisTemplate(eyeRecord(4, false), false).get(0).getBiometricPosition());
	}

	@Test
	public void insertsAndIdentifies() throws Exception {
		home();
		L1ITVEngine engine = new L1ITVEngine();
		assertNull(engine.insertFingerRecord("alice", engine.getFingerTemplate(fingerRecord(7, 1, 0), NONE, 0, false)));
		// an ISO finger template is converted on insert
		assertNull(engine.insertFingerRecord("bob", engine.getFingerTemplate(fingerRecord(7, 2, 0), NONE, 0, true)));
		// A 6-pixel shift of alice's finger finds only alice. Bob, inserted from ISO templates, is
		// then found with an ISO probe.
		Map<String, Double> found = engine.identifyFinger(engine.getFingerTemplate(fingerRecord(7, 1, 6), NONE, 0, false), 0, 40);
		assertEquals(Collections.singleton("alice"), found.keySet());
		found = engine.identifyFinger(engine.getFingerTemplate(fingerRecord(7, 2, 6), NONE, 0, true), 0, 40);
		assertEquals(Collections.singleton("bob"), found.keySet());

		assertNull(engine.insertIrisRecord("eve", engine.getIrisTemplate(eyeRecord(4, false), false)));
		assertNull(engine.insertIrisRecord("mallory", engine.getIrisTemplate(eyeRecord(5, false), false)));
		// Identification here uses 60 rather than the 40 used for fingers.
		assertEquals(Collections.singleton("eve"), engine.identifyIris(engine.getIrisTemplate(eyeRecord(4, false), false), 60).keySet());
		byte[] face = Records.fac(0, 120, 160, Records.encode(Synthetic.face(3, 120, 160), 120, 160, "jpeg"));
		byte[] otherFace = Records.fac(0, 120, 160, Records.encode(Synthetic.face(9, 120, 160), 120, 160, "jpeg"));
		assertNull(engine.insertFaceRecord("carol", engine.getFaceTemplate(face, false)));
		assertNull(engine.insertFaceRecord("dave", engine.getFaceTemplate(otherFace, false)));
		assertEquals(Collections.singleton("carol"), engine.identifyFace(engine.getFaceTemplate(face, false), 60).keySet());
	}

	@Test
	public void insertRejections() throws Exception {
		home();
		L1ITVEngine engine = new L1ITVEngine();
		List<BiometricTemplate> finger = engine.getFingerTemplate(fingerRecord(7, 1, 0), NONE, 0, false);
		// Each rejection returns its message as a BiometricError rather than throwing. The record
		// "a" is accepted once and refused as a duplicate after that.
		assertEquals("Incoming record is null.", engine.insertFingerRecord("a", null).getErrorMessage());
		assertEquals("Encounter Id contains special characters, only ASCII characters supported.",
				engine.insertFingerRecord("caf\u00e9", finger).getErrorMessage());
		char[] tooLong = new char[65];
		Arrays.fill(tooLong, 'x');
		assertEquals("Encounter Id too long. Maximum length is 64.", engine.insertFingerRecord(new String(tooLong), finger)
				.getErrorMessage());
		assertNull(engine.insertFingerRecord("a", finger));
		assertEquals("Encounter with id: 'a' already exists in database.", engine.insertFingerRecord("a", finger).getErrorMessage());
		// FACE is no finger position, so the gallery template's position counts as Unknown.
		finger.get(0).setBiometricPosition(BiometricPosition.FACE);
		assertTrue(engine.insertFingerRecord("b", finger).getErrorMessage().endsWith("Biometric position of gallery template is Unknown."));
		finger.get(0).setBiometricPosition(BiometricPosition.LEFT_INDEX);
		finger.get(0).setGalleryTemplate(null);
		assertTrue(engine.insertFingerRecord("b", finger).getErrorMessage().endsWith("gallery template is null."));

		// A fresh home with finger identification turned off makes a new engine refuse finger
		// inserts.
		home("finger.identification=false");
		BiometricError off = new L1ITVEngine().insertFingerRecord("c", finger);
		assertEquals("ITVEngine is not initialized to identify fingerprint templates - check your config.", off.getErrorMessage());
	}

	@Test
	public void verifiesFingerIrisAndFace() throws Exception {
		home();
		L1ITVEngine engine = new L1ITVEngine();
		List<BiometricTemplate> finger = engine.getFingerTemplate(fingerRecord(7, 1, 0), NONE, 0, false);
		double same = engine.verifyFinger(engine.getFingerTemplate(fingerRecord(7, 1, 6), NONE, 0, false), finger);
		double other = engine.verifyFinger(engine.getFingerTemplate(fingerRecord(7, 2, 0), NONE, 0, false), finger);
		// A shifted capture of the same finger must score above 60, and a different finger below
		// 30.
		assertTrue(same + " / " + other, same > 60 && other < 30);
		assertTrue(engine.verifyFinger(engine.getFingerTemplate(fingerRecord(7, 1, 6), NONE, 0, true), finger) > 60);
		// a gallery item that carries only its gallery template
		finger.get(0).setProbeTemplate(null);
		// Verification still succeeds after the probe template is removed from the gallery item.
		assertTrue(engine.verifyFinger(engine.getFingerTemplate(fingerRecord(7, 1, 6), NONE, 0, false), finger) > 60);

		List<BiometricTemplate> eye = engine.getIrisTemplate(eyeRecord(4, false), false);
		double rotated = engine.verifyIris(engine.getIrisTemplate(eyeRecord(4, true), false), eye);
		// The 180-degree reversed eye must still score above 80, and a different eye below 30.
		assertTrue("rotated " + rotated, rotated > 80);
		assertTrue(engine.verifyIris(engine.getIrisTemplate(eyeRecord(5, false), false), eye) < 30);

		byte[] face = Records.fac(0, 120, 160, Records.encode(Synthetic.face(3, 120, 160), 120, 160, "jpeg"));
		byte[] bigger = Records.fac(0, 150, 200, Records.encode(Synthetic.face(3, 150, 200), 150, 200, "jpeg"));
		// The same seeded face at 150×200 against 120×160 must score above 80.
		assertTrue(engine.verifyFace(engine.getFaceTemplate(bigger, false), engine.getFaceTemplate(face, false)) > 80);
	}

	@Test
	public void clearsTheGalleries() throws Exception {
		home();
		L1ITVEngine engine = new L1ITVEngine();
		List<BiometricTemplate> finger = engine.getFingerTemplate(fingerRecord(7, 1, 0), NONE, 0, false);
		assertNull(engine.insertFingerRecord("alice", finger));
		engine.clearRecords();
		// After clearRecords, even 0 as the last argument finds nothing. The id "alice" can then
		// be inserted again, so clearing forgets ids as well as templates.
		assertTrue(engine.identifyFinger(finger, 0, 0).isEmpty());
		assertNull(engine.insertFingerRecord("alice", finger));
		assertTrue(engine.supportsFace() && engine.supportsFinger() && engine.supportsIris());
		// getVersion must return Version.version.
		assertEquals(Version.version, L1ITVEngine.getVersion());
	}
}
