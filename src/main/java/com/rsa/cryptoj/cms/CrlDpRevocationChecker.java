/*
 * Decides a certificate's revocation status from CRLs named in its CRL distribution points
 * extension. checkRevocationStatus walks the distribution points in order. For each one,
 * checkCrlsForDistributionPoint picks the CRL issuer name, and fetchCrls gets at most one CRL,
 * first from the cache and otherwise by HTTP download, with an optional alternate URI from the
 * CRLDPParameters. The inherited checkCrlSet then tests that CRL against the subject and adds
 * covered reasons to a ReasonMask shared across all points. The status is 0 once every reason is
 * covered, 1 on revocation, and 2 when unknown.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CacheInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Checks the revocation status of certificates using CRLs downloaded from the
 * certificate's CRL distribution points.
 */
public class CrlDpRevocationChecker extends CrlRevocationChecker
{
   /**
    * Converts URI strings into cache keys; loading and storing use the same charset, so keys
    * written by cacheCrl are found by loadCrlFromCache.
    */
   private static final String CHARSET_NAME = "ISO-8859-1";
   private static final DebugLog LOG = new DebugLog();
   /**
    * Taken from the revocation parameters; when it is null, both cache lookup and cache storage
    * are skipped.
    */
   private final CacheInterface cache;


   CrlDpRevocationChecker(CryptoState config, List<DeviceType> jcaProviders,
      PKIXParameters params, CRLDPParameters revocationParams, CertPath path, X509CRL crl)
   {
      super(config, jcaProviders, params, revocationParams, path, crl);
      cache = revocationParams.getCache();
   }


   @Override
   public RevocationResult checkRevocationStatus(X509Certificate subject,
      IssuerInfo issuer, Date validityDate) throws InvalidAlgorithmParameterException
   {
      DerValue crlDps = KeyEncryptionUtil.getExtension(subject, Oid.crlDistributionPoints);
      if((crlDps == null) || (crlDps.getChildCount() == 0))
      {
         // A missing or empty extension gives status 2 with no OID attached.
         return new RevocationResult(2,
            "Certificate revocation status unknown: No CRLDistributionPoints defined. " +
               subjectDescription(subject), null);
      }

      // One mask accumulates reasons across every distribution point, so coverage from several
      // partial CRLs adds up until isAllReasons stops the loop.
      ReasonMask reasons = new ReasonMask(new BitSet());
      final int cnt = crlDps.getChildCount();
      for(int i = 0; i < cnt; i++)
      {
         final DerValue crlDp = crlDps.getChild(i);
         final int reason = checkCrlsForDistributionPoint(subject, reasons, crlDp,
            issuer.getPublicKey(), issuer.getTrustAnchor(), validityDate);
         // -1 means this point found no revocation; any other value is a reason code looked up in
         // CrlReasonNames.NAMES for the message.
         if(reason != -1)
         {
            return new RevocationResult(1,
               "Certificate has been revoked: reason " + CrlReasonNames.NAMES.get(reason) + "." +
                  subjectDescription(subject), Oid.crlDistributionPoints);
         }

         if(reasons.isAllReasons())
         {
            return new RevocationResult(0, null,
               Oid.crlDistributionPoints);
         }
      }

      // No distribution point gave a usable answer.
      return new RevocationResult(2,
         "Certificate revocation status unknown: No valid response from defined CRLDPs." +
            subjectDescription(subject), Oid.crlDistributionPoints);
   }


   @Override
   int checkCrlsForDistributionPoint(X509Certificate subject, ReasonMask reasons, DerValue crlDp,
      PublicKey issuerKey, TrustAnchor anchor, Date validityDate)
      throws InvalidAlgorithmParameterException
   {
      // Use the cRLIssuer of the distribution point if present, otherwise the certificate's issuer.
      X500Principal dpIssuer;
      boolean includedInScope = false;
      DerValue crlIssuerNode = crlDp.getNamedElement("cRLIssuer");
      if(crlIssuerNode == null)
      {
         dpIssuer = subject.getIssuerX500Principal();
      }
      else
      {
         // A cRLIssuer marks an indirect CRL, and includedInScope tells checkCrlSet that the CRL
         // issuer differs from the certificate issuer.
         includedInScope = true;
         dpIssuer = KeyEncryptionUtil.toX500Principal(crlIssuerNode);
         // If cRLIssuer cannot be turned into a name, no CRL is consulted and -1 is returned, so
         // the mask is not updated here.
         if(dpIssuer == null)
            return -1;
      }
      // Select for CRLs that match the distribution point issuer
      X509CRLSelector selector = new X509CRLSelector();
      try
      {
         // The selector keeps only CRLs whose issuer is the distribution point issuer.
         selector.addIssuerName(dpIssuer.getEncoded());
      }
      catch(IOException e)
      {
         throw new Error(); // can't happen
      }

      final Set<X509CRL> crls = fetchCrls(crlDp, selector, validityDate);

      return checkCrlSet(subject, reasons, crlDp, issuerKey, anchor, includedInScope, dpIssuer,
                         crls, validityDate);
   }


   private Set<X509CRL> fetchCrls(DerValue crlDp, X509CRLSelector selector, Date validityDate)
   {
      CRLDPParameters crldpParameters = (CRLDPParameters)revocationParameters;

      // First find the URI of the distribution point.
      UriName uriNode = findUriName(crlDp);
      List<URI> dpUris = new ArrayList<URI>();
      // Only the first URI general name is considered, and it is kept only when its scheme is
      // exactly "http", ignoring case, so "https" or "ldap" URIs are dropped.
      if(uriNode != null)
      {
         try
         {
            URI dpUri = new URI(uriNode.toString());
            if("HTTP".equalsIgnoreCase(dpUri.getScheme()))
            {
               dpUris.add(dpUri);
            }
            else if(DebugLog.isDebug())
            {
               LOG.log("URI contains unsupported scheme: " + dpUri.getScheme() + " - ignored.");
            }
         }
         catch(URISyntaxException e)
         {
            if(DebugLog.isDebug())
            {
               LOG.log("Exception when creating URI: " + uriNode.toString() + " - ignored.");
            }
         }
      }

      // Then, if it exists, add alternate DP url, after checking override flag.
      if(crldpParameters.getAlternateDP() != null)
      {
         // dpUris holds at most one entry here. With override set, the extension's URI is replaced
         // by the alternate; otherwise the alternate is tried after it.
         if(crldpParameters.doOverride() && !dpUris.isEmpty())
         {
            dpUris.remove(0); // Just ignore DP found in extension.
         }
         dpUris.add(crldpParameters.getAlternateDP());
      }

      // Return the first matching CRL found at any of the uris.
      Set<X509CRL> crls = new HashSet<X509CRL>();
      // For each URI, the cache is tried before the network, and the loop stops at the first CRL
      // that passes the selector.
      for(URI uri : dpUris)
      {
         X509CRL crl = loadCrlFromCache(uri, validityDate);
         if(crl == null)
         {
            crl = downloadCrl(uri, crldpParameters, validityDate);
         }
         else if(DebugLog.isDebug())
         {
            LOG.log("Loading CRL from cache: " + uri.toString());
         }

         // A CRL from the wrong issuer does not stop the loop, so the next URI is still tried; the
         // returned set therefore holds zero or one CRL.
         if((crl != null) && ((selector == null) || selector.match(crl)))
         {
            // We only want one CRL, so just return the first we find.
            crls.add(crl);
            break;
         }
      }

      return crls;
   }


   /**
    * Returns the first general name of URI type under distributionPoint, or null when that element
    * is absent or holds no URI.
    */
   private UriName findUriName(DerValue crlDp)
   {
      final DerValue dpName = crlDp.getNamedElement("distributionPoint");
      final int cnt = (dpName == null) ? 0 : dpName.getChildCount();
      for(int j = 0; j < cnt; j++)
      {
         final DerValue gn = dpName.getChild(j);
         final int gnType = Asn1Codec.generalNameType(gn.getType().getEffectiveTag());
         if(gnType == GeneralName.Type.UNIFORM_RESOURCE_ID.ordinal())
         {
            return (UriName)gn;
         }
      }
      return null;
   }


   /**
    * Returns null when the download yields nothing, the CRL cannot be parsed, or it has expired;
    * parse failures are only logged.
    */
   private X509CRL downloadCrl(URI uri, CRLDPParameters crldpParameters, Date validityDate)
   {
      X509CRL retval = null;
      final byte[] encodedCrl = CrlDownloader.downloadCrl(uri, crldpParameters.getProxyURI());
      if(encodedCrl != null)
      {
         try
         {
            retval = CrlDecoder.parseCached(cryptoState, deviceTypes, ByteBuffer.wrap(encodedCrl));
            // The CRL is cached before the expiry test, so an expired CRL is still stored; its
            // time-to-live then comes out negative in cacheCrl.
            cacheCrl(retval, uri, encodedCrl);

            // If the CRL has expired, treat it as not found.
            Date nextUpdate = retval.getNextUpdate();
            // A CRL counts as expired only when validityDate falls after nextUpdate; a CRL without
            // nextUpdate never expires here.
            if((nextUpdate != null) && validityDate.after(nextUpdate))
            {
               retval = null;
            }
         }
         catch(CRLException e)
         {
            if(DebugLog.isDebug())
            {
               LOG.log("Exception when creating CRL: " + e.getMessage() + " - ignored.");
            }
         }
         catch(Asn1Exception e)
         {
            if(DebugLog.isDebug())
            {
               LOG.log("Exception when creating CRL: " + e.getMessage() + " - ignored.");
            }
         }
      }
      return retval;
   }


   /**
    * Returns null when there is no cache, no entry for the URI, an entry that fails to parse, or
    * an expired entry; every parse exception is swallowed.
    */
   private X509CRL loadCrlFromCache(URI uri, Date validityDate)
   {
      if(cache == null)
      {
         return null;
      }

      try
      {
         // check cache for this DP
         X509CRL result = null;
         byte[] uriBytes = uri.toString().getBytes(CHARSET_NAME);
         byte[] flaccidData = cache.getItem(uriBytes);
         if(flaccidData != null)
         {
            try
            {
               result = CrlDecoder.parseCached(cryptoState, deviceTypes, ByteBuffer.wrap(flaccidData));

               // If it has expired, return null.
               Date nextUpdate = result.getNextUpdate();
               if((nextUpdate != null) && validityDate.after(nextUpdate))
               {
                  result = null;
               }
            }
            catch(Exception e)
            {
               // no relevant cached CRL
            }
         }
         return result;
      }
      catch(UnsupportedEncodingException ex)
      {
         // ISO-8859-1 is a charset every Java platform must support.
         throw new Error(ex); // Can't happen.
      }
   }


   private void cacheCrl(X509CRL crl, URI uri, byte[] encodedCrl)
   {
      if(cache == null)
      {
         return;
      }

      if(DebugLog.isDebug())
      {
         LOG.log("Adding CRL response to cache.");
      }
      Date date = crl.getNextUpdate();
      // The time-to-live is in milliseconds until nextUpdate; for example, a nextUpdate one hour
      // ahead gives 3,600,000. With no nextUpdate it is Long.MAX_VALUE minus the current time,
      // which cannot overflow.
      long timeToLive = (date == null ? Long.MAX_VALUE : date.getTime()) - System.currentTimeMillis();
      try
      {
         cache.updateItem(uri.toString().getBytes(CHARSET_NAME), encodedCrl, timeToLive);
      }
      catch(UnsupportedEncodingException ex)
      {
         // Can't happen.
         throw new Error(ex);
      }
   }
}
