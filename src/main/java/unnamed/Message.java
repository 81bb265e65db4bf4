package unnamed;

/** An entry of the current room: the room itself, a user (ErrorInfo) or an object (ItemMessage). */
public class Message {

    int id;
    String name = "";
    /** 2 user, 3 op, 4 founder. */
    int level;
    /** 0 the room, 1 a user, 2 an object. */
    int type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    public int getType() {
        return type;
    }

    /** Operator rights (op or founder). */
    public boolean isOperator() {
        return level >= 3;
    }
}
