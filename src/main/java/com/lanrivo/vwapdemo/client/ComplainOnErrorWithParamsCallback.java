package com.lanrivo.vwapdemo.client;

import com.lanrivo.voltdb.voltutil.stats.SafeHistogramCache;

import org.voltdb.client.ClientResponse;
import org.voltdb.client.ProcedureCallback;

/**
 * VoltDB callback that records the call's latency and complains, with the
 * call's params, when the call did not succeed.
 */
public class ComplainOnErrorWithParamsCallback implements ProcedureCallback {

    private final long startMs = System.currentTimeMillis();
    private final String params;
    private final SafeHistogramCache shc;

    public ComplainOnErrorWithParamsCallback(String params, SafeHistogramCache shc) {
        this.params = params;
        this.shc = shc;
    }

    @Override
    public void clientCallback(ClientResponse response) throws Exception {
        shc.reportLatency("ComplainOnErrorWithParamsCallback", startMs);
        if (response.getStatus() != ClientResponse.SUCCESS) {
            DemoUpdatedRandomTickers.msg("Error Code " + response.getStatusString() + " params=" + params);
        }
    }
}
