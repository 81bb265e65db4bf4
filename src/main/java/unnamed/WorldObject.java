package unnamed;

/** The state of a room object (OBJ_* lines): its server type, owner, place, target and speed. */
public final class WorldObject {

    int id;
    int type;
    int owner;
    int x;
    int y;
    int targetX;
    int targetY;
    int speed;
    int status;

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** One frame of an OBJ_MOVE: speed pixels towards the target (all of it when jump). */
    void step(boolean jump) {
        int s = jump || speed <= 0 ? Integer.MAX_VALUE / 2 : speed;
        x += Math.max(-s, Math.min(s, targetX - x));
        y += Math.max(-s, Math.min(s, targetY - y));
    }
}
