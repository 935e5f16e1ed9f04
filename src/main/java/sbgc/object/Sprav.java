package sbgc.object;

/**
 * An option of a list: a numeric id and the name shown for it.
 */
public class Sprav {
	private Integer id;
	private String name;

	public Sprav() {
	}

	public Sprav(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
