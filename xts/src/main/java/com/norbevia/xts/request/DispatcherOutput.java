package com.norbevia.xts.request;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.List;

import javax.mail.internet.InternetHeaders;

/**
 * Holds the parts of a dispatcher response: status code, headers, envelope,
 * attachments, multipart boundary and start parameter, and the objects to clean up.
 */
class DispatcherOutput
{
  /**
   * A plain holder with public fields; each field stays null until the code filling it assigns
   * one.
   */
  public String m_sStatusCode = null;
  public InternetHeaders m_oHeaders = null;
  public BIBusEnvelope m_oBIBusEnveope = null;
  public List m_oAttactments = null;
  public String m_sBoundaryString = null;
  public String m_sStartParameter = null;
  public List m_oCleanupList = null;
  public DispatcherOutput()
  {
  }
};
