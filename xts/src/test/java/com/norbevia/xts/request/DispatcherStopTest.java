/*
 * Checks that a dispatcher handler started inside a PogoHost answers a greet envelope with 200
 * while running, and that the same envelope gets a SOAP fault with faultcode bootstrap.stopped
 * after stopHandler.
 */
package com.norbevia.xts.request;

import static org.junit.Assert.*;

import com.norbevia.pogo.host.PogoHost;

import org.dom4j.Document;
import org.junit.Test;

/** A stopped handler (the shared processor terminated) answers the bootstrap.stopped fault. */
public class DispatcherStopTest
{
    @Test
    public void stoppedHandlerAnswersBootstrapStopped() throws Exception
    {
        // Set before the host starts the handler, pointing cclcfg.file at the settings file
        // DispatcherHandlerTest uses.
        System.setProperty("cclcfg.file", DispatcherHandlerTest.SETTINGS.getPath());
        PogoHost host = new PogoHost();
        try
        {
            int port = host.start("com.norbevia.xts.request.XTSDispatcherRequestHandler", null, null);
            String greet = DispatcherHandlerTest.envelope("<d:greet xmlns:d='urn:xts-disp'/>");
            assertEquals(200, DispatcherHandlerTest.post(port, "/disp", greet).statusCode());
            // The 200 above shows the handler was serving, so the fault below comes from stopping
            // it.
            host.stopHandler();
            Document doc = DispatcherHandlerTest.xml(DispatcherHandlerTest.post(port, "/disp", greet));
            assertEquals("bootstrap.stopped", doc.valueOf("/SOAP-ENV:Envelope/SOAP-ENV:Body/SOAP-ENV:Fault/faultcode"));
        }
        finally
        {
            // Runs even when an assertion fails.
            host.stop();
        }
    }
}
