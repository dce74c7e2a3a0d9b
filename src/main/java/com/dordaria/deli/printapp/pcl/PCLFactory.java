/*
 * Chooses the encoder for a print job: JpgPCL when any of a series of job or option checks holds,
 * and JBigPCL otherwise.
 */
package com.dordaria.deli.printapp.pcl;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;

import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.util.Log;

public class PCLFactory {
    /**
     * A new worker is built on every call, and the arguments are passed through unchanged.
     */
    public static BasePCL getPCLWorker(PrintJobInfo jobInfo, AdvOption advOption, Context context) {
        if(useJpeg(jobInfo, advOption, context))
        {
            Log.d("ACME", "");
            return new JpgPCL(jobInfo, advOption, context);
        }
        else
        {
            Log.d("ACME", "");
            return new JBigPCL(jobInfo, advOption, context);
        }
    }

    /**
     * The checks run in order and the first match returns true. jobInfo must have a media size,
     * and the later checks call advOption's getters directly, so they need advOption, its quality
     * and its source to be non-null.
     */
    private static boolean useJpeg(PrintJobInfo jobInfo, AdvOption advOption, Context context)
    {
        // Uses the same standard-size lookup and fallback as JpgPCL.PCLPageStart.
        PrintAttributes.MediaSize mediaSize = PCLHelper.isStdMediaSize(jobInfo.getAttributes().getMediaSize());
        if(mediaSize == null)
            mediaSize = jobInfo.getAttributes().getMediaSize();

        // This check reads the job's own media size, not the resolved one.
        if(!jobInfo.getAttributes().getMediaSize().getId().equals(""))
        {
            return true;
        }

        // This is the only check that tests advOption for null.
        if((advOption != null) &&
                mediaSize != null &&
                !mediaSize.getId().equals(""))
        {
            return true;
        }

        //dpi:300
        if((jobInfo.getAttributes().getResolution() != null) &&
                (jobInfo.getAttributes().getResolution().getVerticalDpi() == 300))
        {
            return true;
        }

        //duplex
        if((jobInfo.getAttributes().getDuplexMode() == PrintAttributes.DUPLEX_MODE_SHORT_EDGE) ||
                (jobInfo.getAttributes().getDuplexMode() == PrintAttributes.DUPLEX_MODE_LONG_EDGE))
        {
            return true;
        }

        //quality
        if(advOption.getQuality().equals(""))
        {
            return true;
        }

        if(!advOption.getSource().equals(""))
        {
            return true;
        }

        // Reached only when none of the checks above matched, which selects JBigPCL.
        return false;
    }
}
