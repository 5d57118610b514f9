/*
 * Computes a minimum-free-memory threshold in KB for the first M_OOM_ADJ slot from two system
 * integer resources. It returns -1 if any step throws, for example when getInteger cannot find a
 * resource and throws Resources.NotFoundException. Every call rewrites the shared static
 * M_OOM_MIN_FREE.
 */
package com.dravovik.crashkit.crashreport.crash.oom;

import android.content.res.Resources;

import com.dravovik.crashkit.crashreport.common.info.DeviceInfo;
import com.dravovik.crashkit.crashreport.common.utils.ELog;

public class MemMinFreeConfig {
	private static final int[] M_OOM_MIN_FREE_LOW = {
		12 * 1024,
		18 * 1024,
		24 * 1024,
		36 * 1024,
		42 * 1024,
		48 * 1024
	};

	private static final int[] M_OOM_MIN_FREE_HIGH = {
		72 * 1024,
		90 * 1024,
		108 * 1024,
		126 * 1024,
		144 * 1024,
		180 * 1024
	};

	private static final int[] M_OOM_ADJ = {
		0, 100, 200, 300, 900, 906
	};

	private static final int[] M_OOM_MIN_FREE = new int[M_OOM_ADJ.length];


	public static int getForegroundAppMinFreeMem() {
		try {
		    Resources res = Resources.getSystem();
		    int adjustId = res.getIdentifier("config_lowMemoryKillerMinFreeKbytesAdjust", "integer", "android");
		    int absoluteId = res.getIdentifier("config_lowMemoryKillerMinFreeKbytesAbsolute", "integer", "android");
		    int adjust = Resources.getSystem().getInteger(adjustId);
		    int absolute_kb = Resources.getSystem().getInteger(absoluteId);
			ELog.error("MemInfo: id: "+adjustId+"  "+absoluteId+"  "+adjust+"  "+absolute_kb);

		    boolean is64bitSupported = DeviceInfo.is64bitSupported();

		    for (int i = 0; i < M_OOM_ADJ.length; i++) {
		        int low = M_OOM_MIN_FREE_LOW[i];
		        int high = M_OOM_MIN_FREE_HIGH[i];
		        if(is64bitSupported) {
		            if (i == 4) {
		                high = (high * 3) / 2;
		            } else if (i == 5) {
		                high = (high * 7) / 4;
		            }
		        }
		        // Because the factor is 1, each entry equals high. On 64-bit devices, entry 4
		        // becomes 147456*3/2 = 221184 and entry 5 becomes 184320*7/4 = 322560.
		        M_OOM_MIN_FREE[i] = (int)((float) low + ((high - low) * 1));
		    }
		    // Rescales so the last entry equals absolute_kb while keeping the ratios. With
		    // absolute_kb 161280 on 64-bit, entry 0 becomes 161280*73728/322560 = 36864.
		    if (absolute_kb >= 0) {
		        for (int i = 0; i < M_OOM_ADJ.length; i++) {
		            M_OOM_MIN_FREE[i] = (int)((float) absolute_kb * M_OOM_MIN_FREE[i] / M_OOM_MIN_FREE[M_OOM_ADJ.length - 1]);
		        }
		    }
		    // Adds a share of adjust proportional to each entry. The last entry is updated last,
		    // so every earlier entry divides by its unadjusted value; negative results are clamped
		    // to 0.
		    if (adjust != 0) {
		        for (int i = 0; i < M_OOM_ADJ.length; i++) {
		            M_OOM_MIN_FREE[i] += (int)((float) adjust * M_OOM_MIN_FREE[i] / M_OOM_MIN_FREE[M_OOM_ADJ.length - 1]);
		            if (M_OOM_MIN_FREE[i] < 0) {
		                M_OOM_MIN_FREE[i] = 0;
		            }
		        }
		    }
		    ELog.info("MemInfo MinFree: "+M_OOM_MIN_FREE[0] +"   "+M_OOM_MIN_FREE[1]);
			return M_OOM_MIN_FREE[0];
		} catch (Throwable t) {
			return -1;
		}
	}
}
