/*
 * Builds a table of radial offsets indexed by angle, then uses it to move points relative to a
 * centre. InitSmoothGenerator fills m_shf with 2*m_pi entries covering a full turn: all zero for
 * HOLE and SPLASH, otherwise random values joined by cubic or linear ramps. GetShift turns a point
 * into an angle, reads m_shf there and rescales the point's distance from the centre.
 */
package com.calroren.deformerfree;

public class RandDeform
   {
   static final int HOLE   = 0;  // Общий вид
   static final int SPLASH = 1;  // Общий вид
   static final int BURST  = 2;  // Центр
   static final int BLOT   = 3;  // Периферия
   static final int QUAKE  = 4;
   static final int SANDS  = 5;
   int m_pi;
   int m_i_max,m_iRnd;
   int m_iType,m_iNum;
   int m_shf[];
   abstract class Use
      {
      abstract int use(int i, int m, int x1, int x2);
      }

   class Neuton extends Use
      {
      int use(int i, int m, int x1, int x2)
         {
         // Cubic ease x1+(x2-x1)*t*t*(3-2t) with t=i/(m-1), so i=0 gives x1 and i=m-1 gives x2; m
         // must exceed 1.
         return (int)(x1+(double)(x2-x1)*i*i/(m-1)/(m-1)*(3.-2.*i/(m-1)));
         }
      }

   class Neuton2 extends Use
      {
      int use(int i, int m, int x1, int x2)
         {
         // Linear step; i=m would reach x2, but the fill loop stops at m-1.
         return (x1+i*(x2-x1)/m);
         }
      }

   /**
    * Draws from [0, m_i_max*m_iRnd/200] or from a band of the same width ending at m_i_max; with
    * m_iRnd 50 and m_i_max 200 the width is 50.
    */
   int GetRandom(int n)
      {
      if(n%1==1)
         return irand(m_i_max-(int)((long)m_i_max*m_iRnd/200L),m_i_max);
	   return irand(0,(int)((long)m_i_max*m_iRnd/200L));
      }

   int irand(int x1, int x2)
      {
      // Inclusive in either order: irand(5,2) yields 2..5.
      return (x1<=x2 ? x1+(int)(Math.random()*(x2-x1+1)) : x2+(int)(Math.random()*(x1-x2+1)));
      }

   RandDeform(int iType, int iRad, int iNum, int iPr)
      { // iType: 0 - Общий вид
	   m_iType=iType;
	   m_i_max=iRad;
	   m_iNum=iNum;
      m_iRnd=50;
	   InitSmoothGenerator(iPr); 
      }

   boolean InitSmoothGenerator(int iM_prec)
      {
	   int i,n;
	   int s_max,s_min;
	   // dif is the angle gap, in 1/5000 rad, between neighbouring steps at precision iPr, and
	   // 15708 is about pi*5000, so m_pi counts steps per half turn. If dif were 38, m_pi would be
	   // 414; with m_iNum 4 it rounds down to 412. m_iNum must be positive.
	   s_max=(int)(Math.atan2(iM_prec,iM_prec)*5000L);
	   s_min=(int)(Math.atan2(iM_prec,iM_prec+1.)*5000L);
	   int dif2 = m_iNum*2;
	   int dif =s_max-s_min;
	   if(dif!=0)
		   m_pi=Math.min(15708/Math.abs(dif)+1, 15708);
	   else
		   m_pi=15708;
	   m_pi=m_pi/m_iNum;
	   m_pi=Math.max(1, m_pi);
	   m_pi=m_pi*m_iNum;
	   m_shf=new int[m_pi*2+16];
	   for(i=0;i<m_pi*2+16;i++)
   		m_shf[i]=0;
	
	   Use use;
	   int j_m=-1;
	   switch(m_iType)
   		{
   		case SPLASH:
			case HOLE: use=new RandDeform.Neuton(); break;
			// j_m is the sign applied to random values: +1 for BLOT and BURST, -1 for the other
			// types.
			case BLOT: use=new RandDeform.Neuton(); j_m=1; break;
			case BURST: use=new RandDeform.Neuton2(); j_m=1; break;
			case QUAKE: use=  new RandDeform.Neuton2(); break;
		   default:   use=new RandDeform.Neuton(); break;
   		}

	   if(     m_iType ==HOLE
		||  m_iType == SPLASH)
		   for(i=0;i<m_pi*2;i++)
      		{
      		m_shf[i]=0;
      		}
		else //  others types
	      {
	      int m,ram[]=  new int[2];
	      int ramFirst=ram[0]=j_m*(GetRandom(0));
	      ram[1]=j_m*(GetRandom(1));

	      // 2*m_iNum segments of m_pi/m_iNum entries each exactly fill 2*m_pi slots, each segment
	      // ramping from ram[0] to ram[1].
	      for(n=0;n<dif2;n++)
		      {
		      m=n*(m_pi/m_iNum);
		      for(i=0;i<m_pi/m_iNum;i++)
			      m_shf[m+i]=use. use(i,m_pi/m_iNum,ram[0],ram[1]);
		      ram[0]=ram[1];
		      // the last segment closes back to the first value
		      ram[1]=dif2==n+1? ramFirst:j_m*(GetRandom(n));
		      }
	      }
	   return true;
      }
   
   void GetShift(int iXcenter,int  iYcenter, int  iWidth,int  iHeight, int ptRet[])
      {
      int x,y,aw,ay,dist,kxx,kyy;
      int FFRADIUS =(iWidth+1)*8;
      int FFRADIUS1=(iHeight+1)*8;
      int FPI=m_pi;
   
      // Offsets from the rectangle centre, in sixteenths of a pixel.
      x= iXcenter*16 - iWidth*8;
      y= iYcenter*16 - iHeight*8;
      aw=(int)Math.sqrt(iWidth*(double)iWidth*128.);
   
      ay= iWidth*y/iHeight;  // y scaled to the width
      if(ay!=0 || x!=0)
         {
         int AXAY=(int)Math.sqrt(ay*(double)ay+x*x);
         // Maps -pi..pi onto -m_pi..m_pi; negative results then wrap to 0..2*m_pi.
         kxx=(int)(Math.atan2(y , x)*FPI/3.1416);
         if(kxx<0) //     Can be negative
            kxx=(int)(FPI*2L+kxx);
   
         kyy= aw+m_shf[kxx];
         // Scales the radius by aw/(aw+shift); with a zero shift dist equals AXAY, x and y stay
         // unchanged and ptRet ends up 0,0.
         dist= kyy>0? aw*AXAY/kyy:0;
   
         if(dist>0)
            {  x  =    x*dist/AXAY;
               y  =    y*dist/AXAY;
            }
         else
   	      x=y=0;
         }
      // The +8 in each radius rounds the >>4 to the nearest pixel.
      y+=FFRADIUS1;
      x+=FFRADIUS;

      ptRet[0]=(x>>4)-iXcenter;
      ptRet[1]=(y>>4)-iYcenter;
      }
   }
