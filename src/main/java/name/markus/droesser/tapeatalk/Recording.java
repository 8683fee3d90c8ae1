/*
 * Holds one recording's metadata, each as display text and most as a numeric value, plus its file
 * path. Every field is set by the constructor, and only length and size can be changed later as
 * text. isFullDataset reports whether all five display strings are present, and toString joins
 * them with the path.
 */
package name.markus.droesser.tapeatalk;

public class Recording
{
	private String name = "";
	private String date = "";
	private long date_millis = 0;
	private String length = "";
	private long length_millis = 0;
	private String quality = "";
	private long quality_hz = 0;
	private String size = "";
	private long size_bytes = 0;
	private String path = "";

	public Recording (String name, String date, long date_millis, String length, long length_millis, String quality, long quality_hz, String size, long size_bytes, String path) {
		this.name = name;
		this.date = date;
		this.date_millis = date_millis;
		this.length = length;
		this.length_millis = length_millis;
		this.quality = quality;
		this.quality_hz = quality_hz;
		this.size = size;
		this.size_bytes = size_bytes;
		this.path = path;
	}

	public long getLength_millis() {
		return length_millis;
	}

	public long getDate_millis() {
		return date_millis;
	}

	public long getSize_bytes() {
		return size_bytes;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getLength() {
		return length;
	}

	public String getQuality() {
		return quality;
	}

	public String getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public long getQuality_hz() {
		return quality_hz;
	}

	/**
	 * The path is not checked; a null display string throws NullPointerException here rather than
	 * returning false.
	 */
	public boolean isFullDataset() {
        return !(this.getName().isEmpty() || this.getDate().isEmpty() || this.getLength().isEmpty() || this.getQuality().isEmpty() || this.getSize().isEmpty());
    }

    @Override
    public String toString() {
        // Fields are joined with dots, so name "a", date "b", length "c", quality "d", size "e"
        // and path "f" give "a.b.c.d.e.f".
        return this.getName() + "." + this.getDate() + "." + this.getLength() + "." + this.getQuality() + "." + this.getSize() + "." + this.getPath();
    }
}
