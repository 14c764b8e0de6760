/*
 * Builds a PKIX certification path to the target chosen by the target constraints of the builder
 * parameters. engineBuild accepts PKIXBuilderParameters either directly or wrapped in
 * CertPathWithOCSPParameters and keeps them in params. The private accessors unwrap whichever form
 * is held. It first tries to match the target against a trust anchor, which yields an empty path.
 * Otherwise it collects candidates from the cert stores and tries each one through the base
 * class's search, which the overrides findIssuers and buildFromCandidates serve. Validation goes
 * through a validator made by newValidator, and the message of the latest failed validation is
 * kept in failureReason for the final exception.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.CertPathWithOCSPParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CertPathBuilderHelper extends CertPathBuilderBase
{

   /**
    * Holds either a PKIXBuilderParameters or a CertPathWithOCSPParameters whose inner parameters
    * are PKIXBuilderParameters. engineBuild sets it, and targetConstraints, certStores and
    * trustAnchors cast according to which form it is, so they rely on engineBuild having run
    * first.
    */
   private CertPathParameters params;

   private static final String PARAM_ERROR = "Parameters must be PKIXBuilderParameters or "
         + "be CertPathWithOCSPParameters containing PKIXParameters";

   /**
    * Optional CRL handed to each validator that newValidator creates; it stays null when the
    * public constructor is used.
    */
   X509CRL crl;

   public CertPathBuilderHelper(CryptoState cs, List<DeviceType> pl)
   {
      super(cs, pl);
   }


   /**
    * Same as the public constructor, but also gives every validator this builder creates the
    * supplied CRL.
    */
   CertPathBuilderHelper(CryptoState cs, List<DeviceType> pl, X509CRL crl)
   {
      this(cs, pl);
      this.crl = crl;
   }


   /**
    * The search runs in this order: the trust-anchor match, then candidate targets, then a
    * CertPathBuilderException carrying the last recorded failure.
    */
   @Override
   public CertPathBuilderResult engineBuild(CertPathParameters p)
      throws CertPathBuilderException, InvalidAlgorithmParameterException
   {
      // Initialize parameters.
      if(p instanceof PKIXBuilderParameters)
      {
         params = p;
      }
      else if(p instanceof CertPathWithOCSPParameters)
      {
         CertPathWithOCSPParameters pwo = (CertPathWithOCSPParameters)p;
         if(pwo.getCertPathParameters() instanceof PKIXBuilderParameters)
         {
            // The wrapper is kept rather than its inner parameters, so withTrustAnchors clones the
            // whole wrapper and the OCSP settings reach validate along with the PKIX ones.
            params = pwo;
         }
         else
         {
            throw new InvalidAlgorithmParameterException(PARAM_ERROR);
         }
      }
      else
      {
         throw new InvalidAlgorithmParameterException(PARAM_ERROR);
      }

      // A new validator is made on each build, so it always carries the current crl field.
      validator = newValidator();

      // First, handle case where the target cert is itself a trust anchor.
      PKIXCertPathBuilderResult result0 = (PKIXCertPathBuilderResult)buildFromTrustAnchors();
      // A non-null result means the target itself matched an anchor, and the returned path has no
      // certificates.
      if(result0 != null)
      {
         return result0;
      }

      // Find potential certificates based on targetConstraints and certStores.
      List<X509Certificate> candidates = findCandidates(targetConstraints(), certStores());
      // When no certificate meets the target constraints, the call fails with
      // InvalidAlgorithmParameterException rather than CertPathBuilderException.
      if(candidates.isEmpty())
      {
         throw new InvalidAlgorithmParameterException("Could not find a target certificate.");
      }

      // Try to validate a chain starting with each candidate.
      for(X509Certificate x509Certificate : candidates)
      {
         // Candidates are tried in list order, and the first one whose chain validates is
         // returned; a null result moves on to the next candidate.
         PKIXCertPathBuilderResult result1 = (PKIXCertPathBuilderResult)buildFromCertificate(
            x509Certificate, trustAnchors());
         if(result1 != null)
         {
            return result1;
         }
      }
      // failureReason holds the message of the most recent failed validation; the generic text is
      // used only when nothing was recorded.
      if(failureReason == null)
      {
         failureReason = "Could not build a validated path.";
      }
      throw new CertPathBuilderException(failureReason);

   }


   /**
    * Overridable factory; the validator receives this builder's crypto state, device list and
    * optional CRL.
    */
   protected CertPathValidatorBase newValidator()
   {
      return new PkixPathValidator(cryptoState, deviceTypes, crl);
   }


   /**
    * Reads the target constraints from the inner PKIXBuilderParameters when params is the OCSP
    * wrapper.
    */
   private CertSelector targetConstraints()
   {
      if(params instanceof PKIXBuilderParameters)
      {
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)params;
         return builderParam.getTargetCertConstraints();
      }
      else
      {
         CertPathWithOCSPParameters ocspParam = (CertPathWithOCSPParameters)params;
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)ocspParam
            .getCertPathParameters();
         return builderParam.getTargetCertConstraints();
      }
   }


   /**
    * Cert stores are taken from the same PKIXBuilderParameters that targetConstraints reads,
    * whichever form params has.
    */
   private List<CertStore> certStores()
   {
      if(params instanceof PKIXBuilderParameters)
      {
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)params;
         return builderParam.getCertStores();
      }
      else
      {
         CertPathWithOCSPParameters ocspParam = (CertPathWithOCSPParameters)params;
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)ocspParam
            .getCertPathParameters();
         return builderParam.getCertStores();
      }
   }


   /**
    * Trust anchors come from the stored parameters; buildFromCandidates may be given a different
    * set, which withTrustAnchors substitutes.
    */
   private Set<TrustAnchor> trustAnchors()
   {
      if(params instanceof PKIXBuilderParameters)
      {
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)params;
         return builderParam.getTrustAnchors();
      }
      else
      {
         CertPathWithOCSPParameters ocspParam = (CertPathWithOCSPParameters)params;
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)ocspParam
            .getCertPathParameters();
         return builderParam.getTrustAnchors();
      }
   }


   // Return a result with an empty path if the target matches a trust anchor.
   @Override
   protected CertPathBuilderResult buildFromTrustAnchors()
   {
      // The cast requires the target constraints to be an X509CertSelector.
      X509CertSelector selector = (X509CertSelector)targetConstraints();
      PkiCertPath emptyPath;
      try
      {
         // The empty path stands for a target that is itself the trust anchor.
         emptyPath = new PkiCertPath(new ArrayList<X509Certificate>());
      }
      catch(CertificateException e)
      {
         return null; // can't happen
      }
      // The first matching anchor in the set's iteration order is returned.
      for(TrustAnchor trust : trustAnchors())
      {
         X509Certificate tanchor = trust.getTrustedCert();
         // An anchor that holds a certificate is tested with the full selector. A name-only anchor
         // matches only when the selector's subject equals the anchor's CA name, so a selector
         // without a subject never matches one.
         if(tanchor != null)
         {
            if(selector.match(tanchor))
            {
               return new PKIXCertPathBuilderResult(emptyPath, trust, null, tanchor.getPublicKey());
            }
         }
         else
         {
            // Trust is based on name and public key. Check if selector match on subject name
            if((selector.getSubject() != null) &&
               selector.getSubject().equals(trust.getCA()))
            {
               return new PKIXCertPathBuilderResult(emptyPath, trust, null, trust.getCAPublicKey());
            }
         }
      }
      return null;
   }


   // Return a result from candidate certificates, if possible.
   @Override
   protected CertPathBuilderResult buildFromCandidates(List<X509Certificate> candidates,
      Set<TrustAnchor> trustAnchors)
   {
      try
      {
         // Anchors are set on a clone, so the stored params keep their own anchor set.
         CertPathParameters p = withTrustAnchors(params, trustAnchors);
         // The candidate list, in its given order, becomes the path handed to the validator.
         CertPath chain = certPathFactory.engineGenerateCertPath(candidates);
         PKIXCertPathValidatorResult vResult = (PKIXCertPathValidatorResult)validator.validate(
            chain, p);
         return new PKIXCertPathBuilderResult(chain, vResult.getTrustAnchor(),
            vResult.getPolicyTree(), vResult.getPublicKey());
      }
      catch(GeneralSecurityException e)
      {
         // Any GeneralSecurityException ends this attempt: its message is recorded for engineBuild
         // and null is returned so the search can continue.
         failureReason = e.getMessage();
      }

      return null;
   }


   CertPathParameters withTrustAnchors(CertPathParameters params, Set<TrustAnchor> trustAnchors)
      throws InvalidAlgorithmParameterException
   {
      // setTrustAnchors is applied to the clone, never to the params field; for the wrapper, the
      // inner PKIXBuilderParameters are reached through the clone.
      CertPathParameters p = (CertPathParameters)params.clone();
      if(p instanceof PKIXBuilderParameters)
      {
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)p;
         builderParam.setTrustAnchors(trustAnchors);
      }
      else
      {
         CertPathWithOCSPParameters ocspParam = (CertPathWithOCSPParameters)p;
         PKIXBuilderParameters builderParam = (PKIXBuilderParameters)ocspParam
            .getCertPathParameters();
         builderParam.setTrustAnchors(trustAnchors);
      }

      return p;
   }


   // Return all the certificates in the cert stores that are possible issuers for the given cert.
   @Override
   protected List<X509Certificate> findIssuers(X509Certificate candidate)
      throws InvalidAlgorithmParameterException
   {
      // Set up selector for possible match
      X509CertSelector selector = new X509CertSelector();
      try
      {
         // Possible issuers must have a subject equal to the candidate's issuer name.
         selector.setSubject(candidate.getIssuerX500Principal().getEncoded());
      }
      catch(IOException e)
      {
         throw new Error(); // can't happen
      }

      // If we have the AuthKeyId, add it to selector.
      if(KeyEncryptionUtil.getExtensionValue(candidate, Oid.authorityKeyId) != null)
      {
         DerValue authKeyId = KeyEncryptionUtil.getExtension(candidate,
            Oid.authorityKeyId);
         // The extension value can exist while decoding still gives null; in that case only the
         // subject-name test applies.
         if(authKeyId != null)
         {
            // Prefer the keyIdentifier form; otherwise use the issuer serial number and name.
            if(authKeyId.getNamedElement("keyIdentifier") != null)
            {
               // With a keyIdentifier, issuers are narrowed to those whose subjectKeyIdentifier
               // equals it.
               selector.setSubjectKeyIdentifier(KeyEncryptionUtil.getAuthorityKeyId(candidate));
            }
            else
            {
               // Without a keyIdentifier, the issuer certificate's serial number and issuer name
               // narrow the match, each only when present.
               IntegerValue serial = (IntegerValue)authKeyId
                  .getNamedElement("authorityCertSerialNumber");
               if(serial != null)
               {
                  selector.setSerialNumber(serial.toBigInteger());
               }

               DerValue issuer = authKeyId.getNamedElement("authorityCertIssuer");
               if(issuer != null)
               {
                  selector.setIssuer(KeyEncryptionUtil.toX500Principal(issuer));
               }
            }
         }
      }

      // Use selector to match certificates in the cert stores. don't match the candidate.
      List<X509Certificate> results = new ArrayList<X509Certificate>();
      // Matches from all stores are concatenated, so a certificate held in two stores appears
      // twice.
      for(CertStore certStore : certStores())
      {
         try
         {
            results.addAll((Collection<? extends X509Certificate>)certStore.getCertificates(selector));
         }
         catch(CertStoreException e)
         {
            // A store failure aborts the issuer search as InvalidAlgorithmParameterException,
            // keeping only the message.
            throw new InvalidAlgorithmParameterException(e.getMessage());
         }
      }
      // remove drops one occurrence per call, so the loop removes every copy; a self-issued
      // candidate is never offered as its own issuer.
      while(results.contains(candidate))
      {
         results.remove(candidate);
      }
      return results;
   }
}
