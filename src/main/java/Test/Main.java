/*
 * Reads the whole file named by the first argument, or by a built-in path when none is given, and
 * asks an L1QSSEngine set up for fingers only to build templates from those bytes, naming two
 * left-hand positions as missing; it prints each template, or a notice when the engine returns
 * null.
 */
package Test;

import com.galrilin.uid.qssitv.L1QSSEngine;
import com.galrilin.uid.qssitv.util.Util;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Main {

    public static void main(String[] args) throws IOException {


        boolean face = false;
        boolean finger = true;
        boolean iris = false;

        String filename = args.length > 0 ? args[0] : "M:/FoundationTeam/Customer_Data/uid/2013-09-13 Finger Segmentation Failure/Fingers_7_L_LEFT_INDEX_LEFT_RING.fir";

        byte[] input = Util.getBytesFromFile(filename);


        L1QSSEngine engine = new L1QSSEngine(face, finger, iris);

        List<BiometricPosition> missingFingers = new ArrayList<>();
        missingFingers.add(BiometricPosition.LEFT_MIDDLE);
        missingFingers.add(BiometricPosition.LEFT_LITTLE);

        boolean copyGalleryToProbe = false;
        List<BiometricTemplate> listOfTemplates = engine.getTemplatesForFinger(input, missingFingers, copyGalleryToProbe);



        // A null result prints the notice, while an empty list prints nothing before the closing
        // line.
        if(listOfTemplates != null)
        {
        for(BiometricTemplate templ: listOfTemplates)
        {
            System.out.println(templ);
        }
        }else
        {
            System.out.println("no list");
        }


        System.out.println("schau");
    }
}
