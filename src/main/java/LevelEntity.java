/**
 * Type of the canvas's levelEntity field, which resetLevel only clears; it has no members of its
 * own.
 */
final class LevelEntity
{
}
