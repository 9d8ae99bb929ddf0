// Stand-in for the maker's license model library: the options a license can grant.
package ch.schiller.license.model;

public enum EOption {
    RestingEcg, ExerciseEcg, Spirometry, Export
}
