/*
 * Reads each argument file, picks its modality from the first three bytes, creates templates with
 * the engine and inserts them under the file's name. The templates and modality of every accepted
 * file are kept in two maps keyed by that name. A second pass takes each kept record as a probe,
 * identifies it against the gallery, then verifies it against every kept record of the same
 * modality. Files with any other leading bytes are reported and take no further part.
 */
package Test;

import com.galrilin.uid.qssitv.L1ITVEngine;
import com.galrilin.uid.qssitv.util.Util;

import in.gov.uidai.qssitv.model.BiometricError;
import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;
import in.gov.uidai.qssitv.spi.IITVEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does what the host service does with the engine: for the record files given as arguments (FIR, FAC or
 * IIR), gets the templates, inserts each record under its file name, then identifies and verifies each
 * against the gallery. The engine reads its settings from $L1_HOME.
 */
public class HostExample {

    /**
     * IOException comes from reading an argument file. One unreadable path stops the whole run,
     * including the files after it.
     */
    public static void main(String[] args) throws IOException {
        IITVEngine engine = new L1ITVEngine();
        System.out.println("Engine: " + L1ITVEngine.getVersion());

        // LinkedHashMap keeps argument order, so probes and comparisons run in that order. A
        // repeated file name overwrites its entry but keeps its first position, while the engine's
        // insert result for the repeat is still printed.
        Map<String, List<BiometricTemplate>> templates = new LinkedHashMap<>();
        Map<String, String> modalities = new LinkedHashMap<>();
        for (String arg : args) {
            byte[] record = Util.getBytesFromFile(arg);
            String name = new File(arg).getName();
            // The first three bytes, read as ASCII, select the branch. For example, a record
            // starting 'F','I','R' goes to the finger calls.
            String magic = new String(record, 0, 3, "US-ASCII");
            List<BiometricTemplate> list;
            if (magic.equals("FIR")) {
                // No missing fingers, 0 and false are passed. The tests show that true here yields
                // ISO (FMR) templates instead.
                list = engine.getFingerTemplate(record, new ArrayList<BiometricPosition>(), 0, false);
                printInsert(name, engine.insertFingerRecord(name, list));
            } else if (magic.equals("FAC")) {
                list = engine.getFaceTemplate(record, false);
                printInsert(name, engine.insertFaceRecord(name, list));
            } else if (magic.equals("IIR")) {
                list = engine.getIrisTemplate(record, false);
                printInsert(name, engine.insertIrisRecord(name, list));
            } else {
                System.out.println(name + ": not a FIR, FAC or IIR record");
                // continue skips storing, so an unrecognised file is never probed or compared.
                continue;
            }
            System.out.println("  templates: " + list);
            templates.put(name, list);
            modalities.put(name, magic);
        }

        for (String probe : templates.keySet()) {
            List<BiometricTemplate> list = templates.get(probe);
            String magic = modalities.get(probe);
            // The stored magic picks the identify call. Anything not FIR or FAC falls to iris,
            // which holds because only the three accepted magics are ever stored.
            Map<String, Double> candidates = magic.equals("FIR") ? engine.identifyFinger(list, 0, 40)
                    : magic.equals("FAC") ? engine.identifyFace(list, 40) : engine.identifyIris(list, 40);
            System.out.println("identify " + probe + ": " + candidates);
            // The inner loop includes the probe itself, so every probe gets at least one score,
            // against its own gallery entry.
            for (String gallery : templates.keySet()) {
                if (modalities.get(gallery).equals(magic)) {
                    List<BiometricTemplate> other = templates.get(gallery);
                    double score = magic.equals("FIR") ? engine.verifyFinger(list, other)
                            : magic.equals("FAC") ? engine.verifyFace(list, other) : engine.verifyIris(list, other);
                    System.out.println("  verify against " + gallery + ": " + score);
                }
            }
        }
    }

    private static void printInsert(String name, BiometricError error) {
        // A null error is taken as a successful insert.
        System.out.println("insert " + name + ": " + (error == null ? "ok" : error.getErrorMessage()));
    }
}
