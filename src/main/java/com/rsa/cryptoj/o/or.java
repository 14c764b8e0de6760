package com.rsa.cryptoj.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class or
{
   private static final List<Map<ab, ot>> g;
   private static final Map<ab, ot> h = new HashMap<ab, ot>();
   private static final Map<ab, ot> i = new HashMap<ab, ot>();
   private static final Map<ab, ot> j = new HashMap<ab, ot>();
   private static final Map<ab, ot> k = new HashMap<ab, ot>();
   private static final Map<ab, ot> l = new HashMap<ab, ot>();
   private static final List<ot> m = new ArrayList<ot>();

   public static final int a = 0;
   public static final int b = 1;
   public static final int c = 2;
   public static final int d = 3;
   public static final int e = 4;

   public static final int f = e;

   static
   {
      // The lists are filled by index, so a() through e() must run in this order: each one calls
      // g.add(index, map) with index equal to the current size, and a different order throws
      // IndexOutOfBoundsException.
      g = new ArrayList<Map<ab, ot>>(5);
      a();
      b();
      c();
      d();
      e();
   }

   /**
    * category must be 0 to 4, or g.get throws IndexOutOfBoundsException. The lookup uses ab's
    * equals and hashCode, so a freshly built ab matches an entry only if those compare by value.
    */
   public static ot a(int category, ab oid)
   {
      ot algorithm = g.get(category).get(oid);
      // Identifiers missing from the table get a fresh entry
      if(algorithm == null)
      {
         // The fresh entry is never stored, so two misses on the same identifier return two
         // separate objects.
         algorithm = new ot(oid, true);
      }
      return algorithm;
   }
   
   public static ot a(int category, String s)
   {
      return a(category, new ab(s));
   }
   
   /**
    * This checks only the entries added through b(ot), not everything in table d. Membership uses
    * ot's equals.
    */
   public static boolean a(ot algorithm)
   {
      return m.contains(algorithm);
   }

   private static void a()
   {
      h.put(ot.cv.c(), ot.cv);
      h.put(ot.cw.c(), ot.cw);
      h.put(ot.cx.c(), ot.cx);
      h.put(ot.cy.c(), ot.cy);
      h.put(ot.cz.c(), ot.cz);
      h.put(ot.cA.c(), ot.cA);
      h.put(ot.cB.c(), ot.cB);
      h.put(ot.cC.c(), ot.cC);
      h.put(ot.cD.c(), ot.cD);
      h.put(ot.cE.c(), ot.cE);
      h.put(ot.cF.c(), ot.cF);
      h.put(ot.cG.c(), ot.cG);
      h.put(ot.cH.c(), ot.cH);
      h.put(ot.cI.c(), ot.cI);
      h.put(ot.cJ.c(), ot.cJ);
      h.put(ot.cK.c(), ot.cK);
      h.put(ot.cL.c(), ot.cL);
      h.put(ot.cM.c(), ot.cM);
      h.put(ot.cN.c(), ot.cN);
      // These identifiers all map to ot.cN, so each of them resolves to that one entry.
      h.put(ot.cO.c(), ot.cN);
      h.put(ot.cP.c(), ot.cN);
      h.put(ot.cQ.c(), ot.cN);
      h.put(ot.cR.c(), ot.cN);
      h.put(ot.cS.c(), ot.cN);
      h.put(ot.cT.c(), ot.cN);
      h.put(ot.cU.c(), ot.cN);
      h.put(ot.cV.c(), ot.cV);
      g.add(a, h);
   }

   private static void b()
   {
      i.put(ot.cv.c(), ot.cv);
      i.put(ot.cC.c(), ot.cC);
      i.put(ot.cW.c(), ot.cW);
      i.put(ot.cY.c(), ot.cY);
      g.add(b, i);

   }

   private static void c()
   {
      j.put(ot.cZ.c(), ot.cZ);
      j.put(ot.da.c(), ot.da);
      j.put(ot.db.c(), ot.db);
      j.put(ot.dc.c(), ot.dc);
      g.add(c, j);
   }

   /**
    * This keeps k and m in step; entries put into k directly below are in table d but not in m.
    */
   private static void b(ot algorithm)
   {
      k.put(algorithm.c(), algorithm);
      m.add(algorithm);
   }
   
   private static void d()
   {
      b(ot.V);
      b(ot.W);
      b(ot.X);
      b(ot.Y);
      b(ot.Z);
      b(ot.aa);
      b(ot.ab);
      b(ot.ac);
      b(ot.ad);
      b(ot.ae);
      b(ot.af);
      b(ot.aj);
      b(ot.ai);
      b(ot.ak);
      b(ot.al);
      b(ot.am);
      b(ot.an);
      b(ot.ao);
      // From here on the entries go into table d only, so a(ot) returns false for them.
      k.put(ot.P.c(), ot.P);
      k.put(ot.Q.c(), ot.Q);
      k.put(ot.R.c(), ot.R);
      k.put(ot.S.c(), ot.S);
      k.put(ot.T.c(), ot.T);
      k.put(ot.U.c(), ot.U);
      k.put(ot.aZ.c(), ot.aZ);
      k.put(ot.ba.c(), ot.ba);
      k.put(ot.bc.c(), ot.bc);
      k.put(ot.bb.c(), ot.bb);
      k.put(ot.bd.c(), ot.bd);
      k.put(ot.be.c(), ot.be);
      k.put(ot.bo.c(), ot.bo);
      k.put(ot.bp.c(), ot.bp);
      k.put(ot.bq.c(), ot.bq);
      k.put(ot.br.c(), ot.br);
      k.put(ot.bs.c(), ot.bs);
      k.put(ot.bt.c(), ot.bt);
      k.put(ot.bu.c(), ot.bu);
      k.put(ot.bv.c(), ot.bv);
      k.put(ot.bw.c(), ot.bw);
      k.put(ot.bx.c(), ot.bx);
      k.put(ot.bA.c(), ot.bA);
      k.put(ot.by.c(), ot.by);
      k.put(ot.bz.c(), ot.bz);
      k.put(ot.ap.c(), ot.ap);
      k.put(ot.aq.c(), ot.aq);
      k.put(ot.ar.c(), ot.ar);
      k.put(ot.as.c(), ot.as);
      k.put(ot.at.c(), ot.at);
      k.put(ot.au.c(), ot.au);
      k.put(ot.av.c(), ot.av);
      k.put(ot.aw.c(), ot.aw);
      k.put(ot.ax.c(), ot.ax);
      k.put(ot.ay.c(), ot.ay);
      k.put(ot.az.c(), ot.az);
      k.put(ot.aA.c(), ot.aA);
      k.put(ot.aH.c(), ot.aH);
      k.put(ot.aI.c(), ot.aI);
      k.put(ot.aJ.c(), ot.aJ);
      // This repeats the line above; the second put just replaces the same value.
      k.put(ot.aJ.c(), ot.aJ);
      k.put(ot.aL.c(), ot.aL);
      k.put(ot.aM.c(), ot.aM);
      k.put(ot.aN.c(), ot.aN);
      k.put(ot.aO.c(), ot.aO);
      k.put(ot.aR.c(), ot.aR);
      k.put(ot.aS.c(), ot.aS);
      k.put(ot.aT.c(), ot.aT);
      k.put(ot.aU.c(), ot.aU);
      k.put(ot.aV.c(), ot.aV);
      k.put(ot.aW.c(), ot.aW);
      k.put(ot.aX.c(), ot.aX);
      k.put(ot.aY.c(), ot.aY);
      g.add(d, k);
   }

   private static void e()
   {
      l.put(ot.df.c(), ot.df);
      l.put(ot.dg.c(), ot.dg);
      l.put(ot.de.c(), ot.de);
      l.put(ot.dd.c(), ot.dd);
      l.put(ot.dh.c(), ot.dh);
      // Table e also holds the four entries of table c, so those identifiers resolve in both
      // categories.
      l.put(ot.cZ.c(), ot.cZ);
      l.put(ot.da.c(), ot.da);
      l.put(ot.db.c(), ot.db);
      l.put(ot.dc.c(), ot.dc);
      g.add(e, l);
   }
}
