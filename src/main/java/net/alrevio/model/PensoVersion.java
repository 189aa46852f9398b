/*
 * Represents a three-part numeric version that can be parsed from dotted text, printed back and
 * ordered. Parts that are never set stay 0, and compareTo orders versions by major, then minor,
 * then maintenance.
 */
package net.alrevio.model;

public class PensoVersion implements Comparable<PensoVersion>{

    private int major;
    private int minor;
    private int maintenance;
    
    public PensoVersion(){
        
    }
    
    public PensoVersion(String version){
        setVersion(version);
    }
  
  public final void setVersion(String version){
        String[] parts = version.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            switch(i){
                case 0:
                    setMajor(Integer.parseInt(parts[i]));
                    break;
                case 1:
                    setMinor(Integer.parseInt(parts[i]));
                    break;
                case 2:
                    setMaintenance(Integer.parseInt(parts[i]));
                    break;
            }
        }
    }

    /**
     * @return the major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @param major the major to set
     */
    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @param minor the minor to set
     */
    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * @return the maintenance
     */
    public int getMaintenance() {
        return maintenance;
    }

    /**
     * @param maintenance the maintenance to set
     */
    public void setMaintenance(int maintenance) {
        this.maintenance = maintenance;
    }
    
    @Override
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append(String.valueOf(major)).append(".").append(String.valueOf(minor)).append(".").append(String.valueOf(maintenance));
        return sb.toString();
    }

    @Override
    public int compareTo(PensoVersion pv) {
        if (major<pv.getMajor()){
            return -1;
        } else if (major>pv.getMajor()){
            return 1;
        }
        if (minor<pv.getMinor()){
            return -1;
        } else if (minor>pv.getMinor()){
            return 1;
        }
        if (maintenance<pv.getMaintenance()){
            return -1;
        } else if (maintenance>pv.getMaintenance()){
            return 1;
        }
        return 0;
    }
}
