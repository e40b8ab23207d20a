/**
 * Judges level success and failure each tick and reports the result through the static outcome.
 * Success needs every enabled requirement in stats[33..40] to hold, while failure needs any one
 * enabled requirement in stats[42..49]. Each requirement is a (threshold, parameter) pair that
 * Game.meetsRequirement tests, either against 0 (first pair) or against a count of enemy-class,
 * hunter or archer actors without flag 8192. updateState returns true, after clearFacingFlags,
 * only on the tick a result is reached.
 */
public final class ObjectiveChecker extends GameActor {

    /**
     * 0 while undecided, 1 on success, -1 on failure; reset at the start of every updateState.
     */
    static byte outcome;
    /**
     * Stays -1 until initialize copies attributes[35] into it.
     */
    public static byte stage = -1;

    @Override
	public final void initialize() {
        // A -1 in the first element of a pair disables that requirement.
        stats = new short[51];
        stats[28] = attributes[15];
        stats[29] = attributes[16];
        stats[30] = attributes[17];
        stats[31] = attributes[18];
        stats[32] = 0;
        stats[33] = attributes[19];
        // The parameter is attributes[20] times 60000 divided by Game.frameMillis; for example, 2
        // with frameMillis 50 gives 2400.
        stats[34] = (short) (attributes[20] * 60000 / Game.frameMillis);
        stats[35] = attributes[21];
        stats[36] = attributes[22];
        stats[37] = attributes[23];
        stats[38] = attributes[24];
        stats[39] = attributes[25];
        stats[40] = attributes[26];
        stats[41] = 0;
        stats[42] = attributes[27];
        stats[43] = (short) (attributes[28] * 60000 / Game.frameMillis);
        stats[44] = attributes[29];
        stats[45] = attributes[30];
        stats[46] = attributes[31];
        stats[47] = attributes[32];
        stats[48] = attributes[33];
        stats[49] = attributes[34];
        stats[50] = attributes[35];
        stage = (byte) stats[50];
        clearFlag(16);
    }

    @Override
	public final boolean updateState() {
        outcome = 0;
        // success: every configured requirement (stats[33..40]) must hold
        boolean met = true;
        // A hero with flag 8192 fails the success test outright and satisfies the failure test.
        met &= !Game.hero.hasFlag(8192);

        // With all four success pairs disabled, success is impossible and only failure can be
        // reported.
        if (stats[33] == -1 && stats[35] == -1 && stats[37] == -1 && stats[39] == -1) {
            met = false;
        }
        if (met && stats[33] != -1) {
            met &= Game.meetsRequirement(0, stats[33], stats[34]);
        }
        int count;
        int j;
        if (met && stats[35] != -1) {
            count = 0;
            j = 0;
            while (j < Game.enemyClassCount) {
                GameActor actor = Game.actors[Game.enemyClassIds[j]];
                if (actor != null) {
                    if (!actor.hasFlag(8192)) {
                        count++;
                    }
                }
            	j++;
            }
            met &= Game.meetsRequirement(count, stats[35], stats[36]);
        }
        if (met && stats[37] != -1) {
            count = 0;
            j = 0;
            while (j < Game.hunterCount) {
                GameActor actor = Game.actors[Game.hunterIds[j]];
                if (actor != null) {
                    if (!actor.hasFlag(8192)) {
                        count++;
                    }
                }
            	j++;
            }
            met &= Game.meetsRequirement(count, stats[37], stats[38]);
        }
        if (met && stats[39] != -1) {
            count = 0;
            j = 0;
            while (j < Game.archerCount) {
                
                // An exception here prints only the index, and counting continues with the next
                // entry.
                try {
                    GameActor actor = Game.actors[Game.archerIds[j]];
                    if (actor != null) {

                        if (!actor.hasFlag(8192)) {
                            count++;
                        }
                    }
                } catch (Exception ex) 
                {
                    System.out.println((new StringBuffer()).append("").append(j).toString());
                }
            	j++;
            }
            met &= Game.meetsRequirement(count, stats[39], stats[40]);
        }
        if (met) {
            outcome = 1;
            clearFacingFlags();
            return true;
        }
        if (outcome != 1) {

            // failure: any configured requirement (stats[42..49]) is enough
            met = false;

            met |= Game.hero.hasFlag(8192);
            // Each later failure group is tested only while no earlier one has already matched.
            if (!met && stats[42] != -1) {
                met |= Game.meetsRequirement(0, stats[42], stats[43]);
            }
            if (!met && stats[44] != -1) {
                count = 0;
                j = 0;
                while (j < Game.enemyClassCount) {
                    GameActor actor = Game.actors[Game.enemyClassIds[j]];
                    if (actor != null) {
                        if (!actor.hasFlag(8192)) {
                            count++;
                        }
                    }
                	j++;
                }
                met |= Game.meetsRequirement(count, stats[44], stats[45]);
            }
            if (!met && stats[46] != -1) {
                count = 0;
                j = 0;
                while (j < Game.hunterCount) {
                    GameActor actor = Game.actors[Game.hunterIds[j]];
                    if (actor != null) {
                        if (!actor.hasFlag(8192)) {
                            count++;
                        }
                    }
                	j++;
                }
                met |= Game.meetsRequirement(count, stats[46], stats[47]);
            }
            if (!met && stats[48] != -1) {
                count = 0;
                j = 0;
                while (j < Game.archerCount) {
                    GameActor actor = Game.actors[Game.archerIds[j]];
                    if (actor != null) {
                        if (!actor.hasFlag(8192)) {
                            count++;
                        }
                    }
                	j++;
                }
                met |= Game.meetsRequirement(count, stats[48], stats[49]);
            }
            if (met) {
                outcome = -1;
                clearFacingFlags();
                return true;
            }
        }
        return false;
    }

    @Override
	public final void lateUpdate() {
    }

    @Override
	public final boolean isHittable() {
        return false;
    }

    @Override
	public final byte[][] getFrameData() {
        return null;
    }
}
