/*
 * Holds one synth patch as a name plus an 18-byte parameter array, with a random UUID string and a
 * millisecond creation time as its identity. Bytes 0–15 hold one slider value each. Bytes 16 and
 * 17 pack switch settings into bit fields, which the getters and setters read and rewrite through
 * the private get and the set methods. init writes a default for every parameter, randomize nudges
 * each one, and qualitativeCompare measures how far two patches differ, while deepEquals and
 * compareTo ignore the identity fields.
 */
package j106.library;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class ExtendedPatch implements Comparable<ExtendedPatch>{
	
	/**
	 * Byte layout: 0–15 are sliders. Byte 16 has bits 0–2 range code, bit 3 pulse, bit 4 saw and
	 * bits 5–6 chorus. Byte 17 has bit 0 PWM, bit 1 ENV, bit 2 VCA and bits 3–4 high-pass filter.
	 * Every accessor indexes the array directly, so it must be at least 18 bytes long.
	 */
	private byte[] sysex;
	private String name;
	private long creationTime;
	private String uid;
	
	/**
	 * Each constructor calls this except the restore constructor given a non-null uid, so every
	 * new or copied patch gets a fresh id and timestamp.
	 */
	private void setTimeAndId(){
		uid = UUID.randomUUID().toString();
		creationTime = System.currentTimeMillis();
	}
	
	public long getCreationTime(){
		return creationTime;
	}
	
	public String getUid(){
		return uid;
	}
	
	public ExtendedPatch(){
		setTimeAndId();
		
		// The array must exist before init, because each setter writes into it and the byte-16/17
		// setters first read the current bits.
		sysex = new byte[18];
		name = new String();
		init();
		setName("Init");
	}
	
	/**
	 * The copy clones the parameter bytes so edits to either patch stay separate, but it gets a
	 * new uid and creation time rather than the source's.
	 */
	public ExtendedPatch(ExtendedPatch p){
		setTimeAndId();
		sysex = p.sysex.clone();
		name = new String(p.getName());
	}
	
	public ExtendedPatch(String aName){
		setTimeAndId();
		
		sysex = new byte[18];
		name = new String(aName);
		init();
	}
	
	/**
	 * The given array is stored as is, not copied, so later writes through this patch change the
	 * caller's array and the reverse.
	 */
	public ExtendedPatch(String aName, byte[] aSysex){
		setTimeAndId();
		sysex = aSysex;
		name = aName;
	}
	//not to start from scratch - restores a patch with a known id and creation time
	public ExtendedPatch(String aName, byte[] aSysex, String aUid, long aCreationTime){
		// With a null uid, setTimeAndId makes a new id; the time it sets is then replaced by
		// aCreationTime on the next line.
		if(aUid != null)uid = aUid; else setTimeAndId();
		
		creationTime = aCreationTime;
		sysex = aSysex;
		name = aName;
	}
	
	/**
	 * Compares only name and parameter bytes; uid and creation time are ignored, so a patch made
	 * by the copy constructor is deep-equal to its source.
	 */
	public boolean deepEquals(ExtendedPatch another){
		if(!getName().equals(another.getName())) return false;
		if(!Arrays.equals(getSysex(), another.getSysex())) return false;
		return true;
	}
	
	/**
	 * 
	 * @param p1
	 * @param p2
	 * @return result[0] is number of parameters that are different.
	 * result[1] is the maximum difference between any of the cc values  
	 */
	public static int[] qualitativeCompare(ExtendedPatch p1, ExtendedPatch p2){
		// result[0] counts 24 parameters: 17 numeric ones (range included) that also feed
		// result[1], and 7 toggles below that only add to the count. Example: cutoff 100 vs 90
		// with everything else equal gives {1, 10}. Range values are 4, 8 or 16, so their
		// difference is at most 12.
		int[] result = new int[2];
		
		result[0] += p1.getLFOrate() == p2.getLFOrate() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs(p1.getLFOrate() - p2.getLFOrate()));
		
		result[0] += p1.getLFOdelay() == p2.getLFOdelay() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs(p1.getLFOdelay() - p2.getLFOdelay()));
		
		result[0] += p1.getDCOLFO() == p2.getDCOLFO() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs(p1.getDCOLFO()-p2.getDCOLFO()));
		
		result[0] += p1.getDCOPWM() == p2.getDCOPWM() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs(p1.getDCOPWM()-p2.getDCOPWM()));
		
		result[0] += p1.getnoiselevel() == p2.getnoiselevel() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getnoiselevel()-p2.getnoiselevel())));
		
		result[0] += p1.getVCFcutoff() == p2.getVCFcutoff() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getVCFcutoff()-p2.getVCFcutoff())));
		
		result[0] += p1.getresonance() == p2.getresonance() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getresonance()-p2.getresonance())));
		
		result[0] += p1.getVCFENV() == p2.getVCFENV() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getVCFENV()-p2.getVCFENV())));
		
		result[0] += p1.getVCFLFO() == p2.getVCFLFO() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getVCFLFO()-p2.getVCFLFO())));
		
		result[0] += p1.getVCFKYBD() == p2.getVCFKYBD() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getVCFKYBD()-p2.getVCFKYBD())));
		
		result[0] += p1.getVCAlevel() == p2.getVCAlevel() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getVCAlevel()-p2.getVCAlevel())));
		
		result[0] += p1.getattack() == p2.getattack() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getattack()-p2.getattack())));
		
		result[0] += p1.getdecay() == p2.getdecay() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getdecay()-p2.getdecay())));
		
		result[0] += p1.getsustain() == p2.getsustain() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getsustain()-p2.getsustain())));
		
		result[0] += p1.getrelease() == p2.getrelease() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getrelease()-p2.getrelease())));
		
		result[0] += p1.getsublevel() == p2.getsublevel() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getsublevel()-p2.getsublevel())));
		
		result[0] += p1.getrange() == p2.getrange() ? 0 : 1;
		result[1] = Math.max(result[1], Math.abs((p1.getrange()-p2.getrange())));
		
		//toggles
		
		result[0] += p1.getpulse() == p2.getpulse() ? 0 : 1;
		result[0] += p1.getsaw() == p2.getsaw() ? 0 : 1;
		result[0] += p1.getchorus() == p2.getchorus() ? 0 : 1;
		result[0] += p1.getHPfilter() == p2.getHPfilter() ? 0 : 1;
		result[0] += p1.getPWM().equals(p2.getPWM()) ? 0 : 1;
		result[0] += p1.getENV().equals(p2.getENV()) ? 0 : 1;
		result[0] += p1.getVCA().equals(p2.getVCA()) ? 0 : 1;
		
		return result;
	}
	
	//shifts value randomly by at most mult, clamped to 0..127
	private int rand(int value, int mult){
		Random r = new Random();
		r.nextDouble();//discard the first value
		// nextInt(2*mult+1) yields 0..2*mult, so mult minus it spans -mult..mult. Example: value
		// 120, mult 15, draw 3 gives offset 12 and sum 132, which is clamped to 127.
		int tmp = mult-r.nextInt((2*mult+1));
		value += tmp;
		value = Math.min(value,127);
		value = Math.max(value,0);
		return value;
	}
	public void randomize(){
		
		// Each slider moves by at most 15 either way and stays within 0..127.
		int mult = 15;
						
		setLFOrate(rand(getLFOrate(),mult));
		setLFOdelay(rand(getLFOdelay(),mult));
		setDCOLFO(rand(getDCOLFO(),mult));
		setDCOPWM(rand(getDCOPWM(),mult));
		setnoiselevel(rand(getnoiselevel(),mult));
		setVCFcutoff(rand(getVCFcutoff(),mult));
		setresonance(rand(getresonance(),mult));
		setVCFENV(rand(getVCFENV(),mult));
		setVCFLFO(rand(getVCFLFO(),mult));
		setVCFKYBD(rand(getVCFKYBD(),mult));
		setVCAlevel(rand(getVCAlevel(),mult));
		setattack(rand(getattack(),mult));
		setdecay(rand(getdecay(),mult));
		setsustain(rand(getsustain(),mult));
		setrelease(rand(getrelease(),mult));
		setsublevel(rand(getsublevel(),mult));
		
		double p = 0.1;				//probability to change with 10% chance
		Random r = new Random();	//get random numbers (seed is random as well)
		
		// Range flips between the middle and the ends: 16 or 4 become 8, and any other value
		// becomes 16 or 4 with equal odds.
		if(r.nextDouble()<p){
			if(getrange() == 16 || getrange() == 4){
				setrange(8);
			}else{
				if(r.nextBoolean())
					setrange(16);
				else
					setrange(4);
			}
		}
		
		// Each toggle below gets its own independent 10% draw; chorus and filter pick a fresh
		// random value that may equal the current one.
		if(r.nextDouble()<p)setpulse(!getpulse());
		if(r.nextDouble()<p)setsaw(!getsaw());
		if(r.nextDouble()<p)setchorus(r.nextInt(3));
		if(r.nextDouble()<p)if(getPWM().equals("LFO"))setPWM("MAN");else setPWM("LFO");
		if(r.nextDouble()<p)if(getENV().equals("+"))setENV("-");else setENV("+");
		if(r.nextDouble()<p)if(getVCA().equals("gate"))setVCA("ENV");else setVCA("gate");
		if(r.nextDouble()<p)setHPfilter(r.nextInt(4));
	
	}
	
	/**
	 * Writes every parameter, and the masks in the bit setters leave no stale bit in bytes 16–17,
	 * so the result does not depend on the array's prior contents.
	 */
	public void init(){
		setLFOrate(0);
		setLFOdelay(0);
		setDCOLFO(0);
		setDCOPWM(0);
		setnoiselevel(0);
		setVCFcutoff(127);
		setresonance(0);
		setVCFENV(0);
		setVCFLFO(0);
		setVCFKYBD(0);
		setVCAlevel(127);
		setattack(0);
		setdecay(0);
		setsustain(0);
		setrelease(0);
		setsublevel(0);
		setrange(8);
		setpulse(true);
		setsaw(false);
		setchorus(0);
		setPWM("MAN");
		setENV("+");
		setVCA("gate");
		setHPfilter(0);
	}
	
	public void set(byte b, int pos){
		sysex[pos] = b;
	}
	/**
	 * The int is narrowed to a byte, keeping only its low 8 bits, so 200 is stored as -56.
	 */
	public void set(int i, int pos){
		sysex[pos] = (byte) i;
	}
	private byte get(int pos){
		return sysex[pos];
	}
	
	public byte[] getSysex(){return sysex;}
	public void setName(String aName){name = aName;}
	public String getName(){return name;}
	
	public String toString(){return getName()+" "+Arrays.toString(sysex);}

	public int compareTo(ExtendedPatch o) {
		String s1 = this.getName();
		String s2 = o.getName();
		return (s1.compareTo(s2));
	}
	
	//patch parameters
	public int getLFOrate(){return sysex[0];}
	/**
	 * Getters return the stored byte sign-extended, so 0..127 reads back unchanged but a value
	 * above 127 set through a setter reads back negative.
	 */
	public void setLFOrate(int i){sysex[0] = (byte) i;}
	
	public int getLFOdelay(){return sysex[1];}
	public void setLFOdelay(int i){sysex[1] = (byte) i;}
	
	public int getDCOLFO(){return sysex[2];}
	public void setDCOLFO(int i){sysex[2] = (byte) i;}
	
	public int getDCOPWM(){return sysex[3];}
	public void setDCOPWM(int i){sysex[3] = (byte) i;}
	
	public int getnoiselevel(){return sysex[4];}
	public void setnoiselevel(int i){sysex[4] = (byte) i;}
	
	public int getVCFcutoff(){return sysex[5];}
	public void setVCFcutoff(int i){sysex[5] = (byte) i;}
	
	public int getresonance(){return sysex[6];}
	public void setresonance(int i){sysex[6] = (byte) i;}
	
	public int getVCFENV(){return sysex[7];}
	public void setVCFENV(int i){sysex[7] = (byte) i;}
	
	public int getVCFLFO(){return sysex[8];}
	public void setVCFLFO(int i){sysex[8] = (byte) i;}
	
	public int getVCFKYBD(){return sysex[9];}
	public void setVCFKYBD(int i){sysex[9] = (byte) i;}
	
	public int getVCAlevel(){return sysex[10];}
	public void setVCAlevel(int i){sysex[10] = (byte) i;}
	
	public int getattack(){return sysex[11];}
	public void setattack(int i){sysex[11] = (byte) i;}
	
	public int getdecay(){return sysex[12];}
	public void setdecay(int i){sysex[12] = (byte) i;}
	
	public int getsustain(){return sysex[13];}
	public void setsustain(int i){sysex[13] = (byte) i;}
	
	public int getrelease(){return sysex[14];}
	public void setrelease(int i){sysex[14] = (byte) i;}
	
	public int getsublevel(){return sysex[15];}
	public void setsublevel(int i){sysex[15] = (byte) i;}
	
	/**
	 * Bits 0–2 hold 16 divided by the range: 16 stores 1, 8 stores 2 and 4 stores 4, and dividing
	 * 16 by the code reverses it. If those bits are 0 the division throws ArithmeticException, so
	 * setrange or init must run first.
	 */
	public int getrange(){return 16/(get(16) & 7);}
	
	/**
	 * Mask 120 keeps pulse, saw and chorus in bits 3–6 and replaces bits 0–2 with the code;
	 * setrange(8) on a zero byte stores 2.
	 */
	public void setrange(int i){set((get(16) & 120) | (16/i),16);}
	
	
	public boolean getpulse(){
		if((get(16) & 8) > 0){return true;}else{return false;}
	}
	/**
	 * Mask 119 clears bit 3 before it is optionally set again, leaving range, saw and chorus
	 * intact.
	 */
	public void setpulse(boolean b){
		if(b){
			set((get(16) & 119) | 8,16);
			}else {
				set(get(16) & 119,16);
			}
		}
	
	public boolean getsaw(){
		if((get(16) & 16) > 0){return true;}else{return false;}
		}
	/**
	 * Same pattern as setpulse, with mask 111 clearing bit 4.
	 */
	public void setsaw(boolean b){
		if(b){
			set((get(16) & 111) | 16,16);
			}else {
				set((get(16) & 111),16);
			}
		}
	
	/**
	 * Chorus is one-hot in bits 5–6: bit 5 means 0, bit 6 means 1, and neither means 2; bit 5 wins
	 * if both are set.
	 */
	public int getchorus(){
		if((get(16) & 32) > 0){return 0;}
		if((get(16) & 64) > 0){return 1;}
		return 2;
	}
	/**
	 * Mask 31 clears both chorus bits before one is set; values other than 0, 1 or 2 leave the
	 * byte unchanged.
	 */
	public void setchorus(int i){
		if(i == 0){//i == 0...
			set((get(16) & 31) | 32,16);
			}
		if(i == 1){//i == 1...
			set((get(16) & 31) | 64,16);
			}
		if(i == 2){//i == 2...
			set(get(16) & 31,16);
			}
		}
	
	public String getPWM(){
		if((get(17) & 1)==1){return "MAN";}else{return "LFO";}
		}
	/**
	 * Any string other than the two recognized ones leaves the bit unchanged; the same holds for
	 * setENV and setVCA below.
	 */
	public void setPWM(String s){
		if ("MAN".equals(s)){set(get(17) | 1,17);}
		if ("LFO".equals(s)){set(get(17) & 126,17);}
		}
	
	public String getENV(){
		if((get(17) & 2) > 0){return "-";}
		return "+";
	}
	public void setENV(String s){
		if ("-".equals(s)){set(get(17) | 2,17);}
		if ("+".equals(s)){set(get(17) & 125,17);}
		}
	
	public String getVCA(){
		if((get(17) & 4) > 0){return "gate";}
		return "ENV";
	}
	public void setVCA(String s){
		if ("gate".equals(s)){set(get(17) | 4,17);}
		if ("ENV".equals(s)){set(get(17) & 123,17);}
		}
	
	/**
	 * The filter value is stored inverted in bits 3–4: 0 writes 24 and 3 writes 0. Mask 7 keeps
	 * the PWM, ENV and VCA bits, and other values are ignored.
	 */
	public void setHPfilter(int i){
		if (i == 0){set((get(17) & 7) | 24,17);}
		if (i == 1){set((get(17) & 7) | 16,17);}
		if (i == 2){set((get(17) & 7) | 8,17);}
		if (i == 3){set((get(17) & 7) ,17);}
		}
	
	/**
	 * Masking with 24 leaves only 0, 8, 16 or 24, so one of the four branches always matches.
	 */
	public int getHPfilter(){
		if ((get(17) & 24)==24){return 0;}
		if ((get(17) & 24)==16){return 1;}
		if ((get(17) & 24)==8){return 2;}
		if ((get(17) & 24)==0){return 3;}
		return -1;
		}
}
